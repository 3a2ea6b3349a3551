/*
 * Parses a server reply into a list of summary Medical entries plus its Result. When the Result is
 * OK, each "data" element fills only the visit id, time, diagnosis and doctor name and avatar.
 * Hospital, department and recipes stay unset on these entries.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalList extends Entity {
	private Result validate;
	
	private List<Medical> medicallist = new ArrayList<Medical>();

	public Result getValidate() {
		return validate;
	}

	public int getMedicallistCount(){
		return medicallist.size();
	}
	
	public List<Medical> getMedicallist(){
		return medicallist;
	}

	public static MedicalList parseFromServer(String str) throws AppException{
		MedicalList mlist = new MedicalList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            mlist.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    Medical md = new Medical();
                    JSONObject mdObj = (JSONObject)jsonArray.opt(i);
                    // visitId and docAvatar are required here and abort the parse if missing; the
                    // other fields default to empty strings.
                    md.setVisitId(mdObj.getString("visitId"));
                    md.setVisitTime(mdObj.optString("visitTime"));
                    md.setDiagnosis(mdObj.optString("diagnosis"));
                    md.setDocName(mdObj.optString("docName"));
                    md.setDocAvatar(mdObj.getString("docAvatar"));
                    mlist.medicallist.add(md);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return mlist;
	}
}
