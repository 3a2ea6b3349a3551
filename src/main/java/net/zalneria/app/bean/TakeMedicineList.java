/*
 * Parses a server reply's data array into TakeMedicine entries and records how many there are.
 * validate holds the parsed Result, and the list and count are filled only when that Result is OK.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeMedicineList extends Entity {

	/**
	 * Set only after a successful parse, and then equal to tmlist.size(); otherwise it stays 0.
	 */
	private int listCount;
	public final static int CATALOG_SERVER = 2;
	public final static int CATALOG_DATABASE = 1;
	private List<TakeMedicine> tmlist = new ArrayList<TakeMedicine>();
	private Result validate;

	public int getTakeMedListCount() {
		return listCount;
	}

	public List<TakeMedicine> getTakeMedlist() {
		return tmlist;
	}

	public Result getValidate() {
		return validate;
	}

	public static TakeMedicineList parseFromServer(String str) throws AppException {
		TakeMedicineList takeLst = new TakeMedicineList();
		try {
			JSONObject jsonObject = new JSONObject(str);

			Result res = Result.parse(jsonObject);
			takeLst.validate = res;

			if (res.OK()) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					TakeMedicine take = new TakeMedicine();
					JSONObject quesJson = (JSONObject) jsonArray.opt(i);
					// medId is required, and a missing one aborts the whole parse. The date and
					// time default to an empty string, and credits defaults to NaN through
					// optDouble.
					take.setMedId(quesJson.getLong("medId"));
					take.setMedDate(quesJson.optString("medDate"));
					take.setMedTime(quesJson.optString("medTime"));
					take.setCredits(quesJson.optDouble("credits"));
					
					takeLst.tmlist.add(take);
				}
				takeLst.listCount = takeLst.tmlist.size();
			}
		} catch (JSONException e) {

			throw AppException.json(e);
		}
		return takeLst;
	}

}
