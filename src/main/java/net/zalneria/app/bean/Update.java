/*
 * Parses a version-check response into the latest version's code, name, download url and change
 * log. The response status is kept in validate.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用最新版本信息
 */
public class Update extends Entity {

	private int versionCode;
	private String versionName;
	private String downloadUrl;
	private String updateLog;
	private Result validate;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public Result getValidate() {
		return validate;
	}

	public static Update parse(String str) throws AppException {
		Update update = new Update();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			update.validate = res;
			if (res.OK()) {
				JSONObject dataObj = jsonObject.getJSONObject("data");
				// All four fields use opt reads, so an absent key gives 0 or an empty string
				// instead of an exception. Only malformed JSON, or an OK response without a data
				// object, makes parse throw.
				update.versionCode = dataObj.optInt("versionCode");
				update.versionName = dataObj.optString("versionName");
				update.downloadUrl = dataObj.optString("downloadUrl");
				update.updateLog = dataObj.optString("updateLog");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return update;
	}
}
