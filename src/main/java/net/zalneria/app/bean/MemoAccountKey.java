/*
 * Holds a key string returned by the server together with the reply's Result. parseFromServerStr
 * reads data.memoAccountKey only when the Result is OK, leaving the key null otherwise. An OK
 * reply without a data object is rethrown as AppException, while a missing key inside data reads
 * as an empty string.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoAccountKey extends Entity {
	
	private String memoAccountKey;

	//结果验证
	private Result validate;

	public String getMemoAccountKey() {
		return memoAccountKey;
	}


	public void setMemoAccountKey(String memoAccountKey) {
		this.memoAccountKey = memoAccountKey;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static MemoAccountKey parseFromServerStr(String str) throws AppException{
		MemoAccountKey mak = new MemoAccountKey();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            mak.validate = res;
            if(res.OK()){
            		mak.memoAccountKey = jsonObject.getJSONObject("data").optString("memoAccountKey");
            }
		} 
		catch (JSONException e) {
	            throw AppException.json(e);
		}
		return mak;
	}
}
