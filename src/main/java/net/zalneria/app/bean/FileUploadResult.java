/*
 * Holds the Result of a file upload and the url the server returns. url is read from the "data"
 * object only when the Result is OK, so it stays null after a rejected upload. An OK reply without
 * a data object throws AppException.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadResult extends Entity {

	private Result validate;
	private String url;

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public static FileUploadResult parseFromServer(String str)
			throws AppException {
		FileUploadResult fuRes = new FileUploadResult();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			fuRes.validate = res;
			if (res.OK()) {
				fuRes.url = jsonObject.getJSONObject("data").optString("url");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return fuRes;
	}
}
