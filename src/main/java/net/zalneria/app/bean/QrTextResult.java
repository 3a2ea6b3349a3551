/*
 * Parses a server reply into a URL and an open type. The Result is stored first; when it reports
 * OK, "data" must be an object holding both strings, and when it does not, url and openType stay
 * null.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class QrTextResult extends Entity {
	private String url;
	private String openType;
	private Result validate; //验证结果
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getOpenType() {
		return openType;
	}
	
	public void setOpenType(String openType) {
		this.openType = openType;
	}
	
	public Result getValidate() {
		return validate;
	}
	
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	
    public static QrTextResult parseFromServer(String jsonStr) throws AppException
    {
    	QrTextResult qrResult = new QrTextResult();
    	try{
			JSONObject jsonObj = new JSONObject(jsonStr);
			Result res = Result.parse(jsonObj);
			qrResult.validate = res;
			if(res.OK()){
				JSONObject dataObj = jsonObj.getJSONObject("data");
				
				qrResult.url = dataObj.getString("url");
				qrResult.openType = dataObj.getString("openType");
			}
			return qrResult;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
    }
}
