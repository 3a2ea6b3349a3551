/*
 * Turns a server reply into a list of RemindPoint objects, reading the data array only when the
 * reply status is OK.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindPointList extends Entity {
	private Result validate; 
	private List<RemindPoint> rmlist = new ArrayList<RemindPoint>();
	public Result getValidate() {
		return validate;
	}
	public int getRemindPointListCount() {
		return rmlist.size();
	}
	/**
	 * Returns the internal list itself; it stays empty when the status was not OK.
	 */
	public List<RemindPoint> getRemindPointList() {
		return rmlist;
	}
	public static RemindPointList parseFromServer(String str) throws AppException {
		RemindPointList mlist = new RemindPointList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			mlist.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for(int i=0;i<jsonArray.length();i++){
					RemindPoint rm = new RemindPoint();
					JSONObject mdObj = (JSONObject)jsonArray.opt(i);
					// pointId, remindType and eventId use strict getters, so a missing one aborts
					// the whole parse as an AppException; the other fields fall back to an empty
					// string or 0.
					rm.setPointId(mdObj.getLong("pointId"));
					rm.setRemindDate(mdObj.optString("remindDate"));
					rm.setRemindTime(mdObj.optString("remindTime"));
					rm.setRemindType(mdObj.getInt("remindType"));
					rm.setRemindMsg(mdObj.optString("remindMsg"));
					rm.setRemindStatus(mdObj.optInt("remindStatus"));
					rm.setEventId(mdObj.getLong("eventId"));
					rm.setNotes(mdObj.optString("notes"));
					
					mlist.rmlist.add(rm);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return mlist;
	}
}
