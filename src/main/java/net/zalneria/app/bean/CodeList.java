/*
 * Builds an ordered string-to-string map from a server reply. The two parsers differ only in which
 * keys they read: parseFromServer maps codeCode to codeName, and parseSelfDefineMenu maps title to
 * url. Each stores the Result, fills the map from "data" only when that Result is OK, and wraps
 * JSON errors in AppException.
 */
package net.zalneria.app.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeList extends Entity {

	/**
	 * LinkedHashMap keeps the server's array order; a repeated key keeps its first position but
	 * takes the last value, so two entries with code "A" leave one entry holding the later name.
	 */
	private Map<String, String> codemap = new LinkedHashMap<String, String>();
	private Result validate;
	
	public int getCodeListCount(){
		return codemap.size();
	}
	
	public Map<String, String> getCodeMap(){
		return codemap;
	}
	
	public void setCodeMap(Map<String, String> codemap){
		this.codemap = codemap;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static CodeList parseFromServer(String str) throws AppException{
		CodeList clist = new CodeList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            clist.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
    	            int cnt = jsonArray.length();
    	            for(int i=0; i<cnt; i++){
            		JSONObject eleObj = (JSONObject)jsonArray.opt(i);
            		// Entries missing a key all read that key as the same default, so they
            		// overwrite one another and shrink the count.
            		clist.codemap.put(eleObj.optString("codeCode"), eleObj.optString("codeName"));
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return clist;
	}	

	public static CodeList parseSelfDefineMenu(String str) throws AppException{
			CodeList clist = new CodeList();						
			try {
				JSONObject jsonObject = new JSONObject(str);
				Result res = Result.parse(jsonObject);
	            clist.validate = res;
	            if(res.OK()){
	            		JSONArray jsonArray = jsonObject.getJSONArray("data");
	    	            int cnt = jsonArray.length();
	    	            for(int i=0; i<cnt; i++){
	            		JSONObject eleObj = (JSONObject)jsonArray.opt(i);
	            		// The same ordering and overwrite rules apply here, with the title as the
	            		// key and the url as the value.
	            		clist.codemap.put(eleObj.optString("title"), eleObj.optString("url"));
	            		}
	            }
			} 
			catch (JSONException e) {
				throw AppException.json(e);
			}
			return clist;
		}	
}
