/*
 * Parses a server JSON reply carrying a WeChat openid. The reply's Result is stored first, and the
 * data object's openid is read only when that Result is OK.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取微信openid参数信息
 */
public class WechatOpenidBean extends Entity{
	Result validate;
	private String openid;
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}


	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public static WechatOpenidBean parseFromServer(String json) throws AppException {
		WechatOpenidBean bean = new WechatOpenidBean();
		try{
			JSONObject jObj = new JSONObject(json);
			Result res = Result.parse(jObj);
			bean.setValidate(res);
			if (res.OK()){
				// An OK reply must contain a data object, or getJSONObject throws and the error
				// surfaces as AppException. optString yields an empty string when openid is
				// absent.
				JSONObject objData = jObj.getJSONObject("data");
				bean.setOpenid(objData.optString("openid"));
				
			}
		}catch (JSONException e){
			throw AppException.json(e);
			
		}return bean;
	}

}
