/*
 * Reads a connection token from a server reply, checking the reply status before touching the
 * data.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接融云的Token
 *
 */
public class RongCloudToken extends Entity {
	private String rongCloudToken;
	private Result validate;

	public String getRongCloudToken() {
		return rongCloudToken;
	}


	public void setRongCloudToken(String rongCloudToken) {
		this.rongCloudToken = rongCloudToken;
	}
	
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	public static RongCloudToken parseFromServerStr(String str) throws AppException {
		RongCloudToken rct = new RongCloudToken();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			rct.validate = res;
			// When the status is not OK the token stays null; a data object without the token
			// gives an empty string, and a missing data object raises an AppException.
			if(res.OK()){
				JSONObject dataObj = jsonObject.getJSONObject("data");
				rct.rongCloudToken = dataObj.optString("rongCloudToken");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return rct;
	}
}
