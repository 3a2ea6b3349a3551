/*
 * Parses a server reply listing reminder events into RemindEvent summaries, reading the data array
 * only when the reply status is OK.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindEventList extends Entity {
	private Result validate; 
	private List<RemindEvent> eventlist = new ArrayList<RemindEvent>();
	
	public int getRemindEventCount() {
		return eventlist.size();
	}

	/**
	 * Returns the internal list itself; it stays empty when the status was not OK.
	 */
	public List<RemindEvent> getRemindEventlist() {
		return eventlist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static RemindEventList parseFromServer(String str) throws AppException {
		RemindEventList reLst = new RemindEventList();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			reLst.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for(int i=0;i<jsonArray.length();i++){
					RemindEvent re = new RemindEvent();
					JSONObject reJson = (JSONObject)jsonArray.opt(i);
					// The server's remindType key feeds eventType; remindType, eventId, eventTitle
					// and isPush are required, so one missing key fails the whole list as an
					// AppException, while eventDesc falls back to an empty string.
					re.setEventType(reJson.getInt("remindType"));
					re.setEventId(reJson.getLong("eventId"));
					re.setEventTitle(reJson.getString("eventTitle"));
					re.setEventDesc(reJson.optString("eventDesc"));
					re.setIsPush(reJson.getInt("isPush"));
					reLst.eventlist.add(re);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return reLst;
	}


}
