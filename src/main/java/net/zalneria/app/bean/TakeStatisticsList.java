/*
 * Turns a server JSON reply into a list of dated take-statistics records, together with the
 * reply's parsed Result. parseFromServer stores the Result first and reads the data array only
 * when that Result reports OK. Any JSON error is rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeStatisticsList extends Entity {
	private Result validate;
	/**
	 * Created empty along with the object, so a reply that is not OK still yields an empty list
	 * rather than null.
	 */
	private List<TakeStatistics> tslist=new ArrayList<TakeStatistics>();
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public List<TakeStatistics> getTakeStatisticsList() {
		return tslist;
	}

	public static TakeStatisticsList parseFromServer(String json) throws AppException {
		TakeStatisticsList stat_lst = new TakeStatisticsList();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Result res = Result.parse(jsonObject); 
			stat_lst.setValidate(res);
			if (res.OK()) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				if(jsonArray != null ) {
					for(int i=0; i < jsonArray.length() ; i++) {
						TakeStatistics take = new TakeStatistics();
						JSONObject taskJSON = (JSONObject)jsonArray.opt(i);
						// getString makes date required, so a missing date throws JSONException
						// and aborts the whole parse. A missing state only becomes an empty string
						// through optString.
						take.setDate(taskJSON.getString("date"));
						take.setState(taskJSON.optString("state"));
						
						stat_lst.getTakeStatisticsList().add(take);
					}
				}
			}
			return stat_lst;

		} catch (JSONException e) {
			throw AppException.json(e);
		}
	}

 
}
