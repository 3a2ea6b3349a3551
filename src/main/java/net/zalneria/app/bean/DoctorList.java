/*
 * Parses a server reply into Doctor objects plus its Result. The "data" array is read only when
 * the Result is OK, and one Doctor is appended per element in array order. Any JSON error abandons
 * the partial list and is rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorList extends Entity {
	
	private List<Doctor> doclist = new ArrayList<Doctor>();
	
	private Result validate;
	
	public int getDoctorListCount(){
		return doclist.size();
	}
	
	public List<Doctor> getDoctorList(){
		return doclist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static DoctorList parseFromServer(String str) throws AppException{
		DoctorList list = new DoctorList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            list.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    Doctor doc = new Doctor();
                    JSONObject quesJson = (JSONObject)jsonArray.opt(i);
                    // sortId and docId are the only required fields, and a missing or non-numeric
                    // one fails the parse.
                    doc.setSortId(quesJson.getLong("sortId"));
                    doc.setDocId(quesJson.getLong("docId"));
                    // The text fields default to empty strings and showChat to 0 when absent, so
                    // sparse records still load.
                    doc.setAvatar(quesJson.optString("avatar"));
                    doc.setName(quesJson.optString("name"));
                    doc.setHospitalName(quesJson.optString("hospitalName"));
                    doc.setDepartment(quesJson.optString("department"));
                    doc.setPostTitle(quesJson.optString("postTitle"));
                    doc.setIntroduction(quesJson.optString("introduction"));
                    doc.setShowChat(quesJson.optInt("showChat"));
                    list.doclist.add(doc);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return list;
	}
}
