/*
 * Holds an invite code and the Result of the server reply it came from. A missing "data" object
 * does not throw here: optJSONObject returns null, and the code is then set to an empty string.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class Invite extends Entity {
	
	private String inviteCode;
	
	// 结果验证
	private Result validate;
	
	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static Invite parseFromServer(String str) throws AppException{
		Invite invite = new Invite();
		try {
        		JSONObject jsonObj = new JSONObject(str);
        		Result res = Result.parse(jsonObj);
        		invite.validate = res;
        		// When the Result is not OK the code stays null, so callers can tell a rejected
        		// reply from an OK one that carried no data.
        		if(res.OK()){
                		JSONObject dataObj = jsonObj.optJSONObject("data");
                		if(dataObj != null){
                			invite.inviteCode = dataObj.optString("inviteCode");	
                		}else{
                			invite.inviteCode = "";
                		}            		
            		}
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return invite;
	}
}
