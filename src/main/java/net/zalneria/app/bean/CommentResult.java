/*
 * Carries the Result of a comment request together with the comment id the server returns. parse
 * reads data.reId only when the Result is OK, so reId stays 0 after a rejected reply.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentResult extends Entity {

	private Result validate;
	private long reId;
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}	

	public long getReId() {
		return reId;
	}
	
	public void setReId(long reId) {
		this.reId = reId;
	}

	public static CommentResult parse(String jsonStr) throws AppException{
		CommentResult cr = new CommentResult();
	    try{
	    	JSONObject jsonObj = new JSONObject(jsonStr);
            Result res = Result.parse(jsonObj);
            cr.validate = res;
            if(res.OK()){
            	JSONObject dataObj = jsonObj.getJSONObject("data");
            	// On an OK reply a missing or non-numeric reId throws, and the error is rethrown
            	// as AppException.
            	cr.reId = dataObj.getLong("reId");
            }
	    }
	    catch(JSONException e){
	    	throw AppException.json(e);
	    }
	    return cr;
	}	
}
