/*
 * Turns a server reply into a list of Score records, copying the data array only when the reply
 * status is OK.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreList extends Entity {

	private Result validate; 
	private List<Score> sclst = new ArrayList<Score>();
	public int getScoreListCount() {
		return sclst.size();
	}
	public List<Score> getScoreList() {
		return sclst;
	}
	public Result getValidate() {
		return validate;
	}
	public static ScoreList parseFromServer(String str) throws AppException {
		ScoreList sclist = new ScoreList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			sclist.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for(int i=0;i<jsonArray.length();i++){
					Score sc = new Score();
					JSONObject obj = (JSONObject)jsonArray.opt(i);
					// Every field uses an opt reader, so missing keys give 0 or an empty string
					// instead of failing; only a missing status or data array aborts the parse.
					sc.setCreId(obj.optLong("creId"));
					sc.setTitle(obj.optString("title"));
					sc.setTime(obj.optString("time"));
					// credits is kept as the string received, not converted to a number.
					sc.setCredits(obj.optString("credits"));
					sclist.sclst.add(sc);
				}
			}
			
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return sclist;
	}


}
