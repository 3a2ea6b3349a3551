/*
 * Parses a server reply into DoctorGroup objects plus its Result. When the Result is OK, each
 * element of the "data" array becomes one group, appended in order. Otherwise the list stays empty
 * and callers should check getValidate; JSON errors come back as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorGroupList extends Entity {
	
	private List<DoctorGroup> grplist = new ArrayList<DoctorGroup>();
	
	private Result validate;
	
	public int getDoctorGroupListCount(){
		return grplist.size();
	}
	
	public List<DoctorGroup> getDoctorGroupList(){
		return grplist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static DoctorGroupList parseFromServer(String str) throws AppException{
		DoctorGroupList list = new DoctorGroupList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            list.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    DoctorGroup grp = new DoctorGroup();
                    JSONObject grpJson = (JSONObject)jsonArray.opt(i);
                    // Every field here is required: groupId, groupTitle and groupSource must be
                    // present and groupPerNum must read as an int, or the whole parse fails.
                    grp.setGroupId(grpJson.getString("groupId"));
                    grp.setGroupTitle(grpJson.getString("groupTitle"));
                    grp.setGroupPerNum(grpJson.getInt("groupPerNum"));
                    grp.setGroupSource(grpJson.getString("groupSource"));
                    list.grplist.add(grp);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return list;
	}
}
