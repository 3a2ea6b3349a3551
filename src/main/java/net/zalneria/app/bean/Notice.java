/*
 * Reads key/value pairs from the "data" array of a server JSON reply into a map, after storing the
 * reply's Result; pairs are read only when that Result reports OK, and JSON errors become
 * AppException.
 */
package net.zalneria.app.bean;

import java.util.HashMap;
import java.util.Map;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends Entity {
	private Result validate; //验证结果
	private Map<String,String> msgLst = new HashMap<String, String>();

	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public Map<String,String> getMsgLst() {
		return msgLst;
	}
	
	public void setMsgLst(Map<String,String> msgLst) {
		this.msgLst = msgLst;
	}
	
	
    public static Notice parseFromServer(String jsonStr) throws AppException {
    	Notice notice = new Notice();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Result res = Result.parse(jsonObject);
			notice.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject msgObj = (JSONObject)jsonArray.opt(i);

					// Both fields are required, and a missing one aborts the whole parse.
					String key = msgObj.getString("key");
					String value = msgObj.getString("value");
					
					// A key repeated in the array keeps the value of its last occurrence, and the
					// HashMap does not keep the server's order.
					notice.msgLst.put(key, value);
				}
			}
			
			return notice;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }
}
