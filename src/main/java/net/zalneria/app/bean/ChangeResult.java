/*
 * Holds the outcome of a server call that returns award and prompt texts. parse stores the reply's
 * Result first and reads the "data" object only when that Result is OK, so after a failed reply
 * both texts stay null rather than empty.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeResult extends Entity {

	private Result validate;
	private String awardContent;
	private String promptContent;
	

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}	

	public String getAwardContent() {
		return awardContent;
	}

	public void setAwardContent(String awardContent) {
		this.awardContent = awardContent;
	}

	public String getPromptContent() {
		return promptContent;
	}

	public void setPromptContent(String promptContent) {
		this.promptContent = promptContent;
	}		
	
	public static ChangeResult parse(String jsonStr) throws AppException{
		ChangeResult cr = new ChangeResult();
	    try{
	    	    JSONObject jsonObj = new JSONObject(jsonStr);
            Result res = Result.parse(jsonObj);
            cr.validate = res;
            if(res.OK()){
            		// data must be a JSON object here, and a missing one throws and is rethrown as
            		// AppException; missing text keys inside it give empty strings.
            		JSONObject dataObj = jsonObj.getJSONObject("data");
            		cr.awardContent = dataObj.optString("awardContent");
            		cr.promptContent = dataObj.optString("promptContent");
            }
	    	}
	    catch(JSONException e){
	    		throw AppException.json(e);
	    	}
	    return cr;
	}	
}
