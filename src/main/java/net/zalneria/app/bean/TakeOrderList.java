/*
 * Parses a server reply's data array of TakeOrder entries. The first element goes to myOrder and
 * the rest go, in order, to tolist. validate holds the parsed Result, and entries are read only
 * when it is OK.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeOrderList extends Entity {

	/**
	 * Stays null when data is missing or empty.
	 */
	private TakeOrder myOrder;
	private List<TakeOrder> tolist = new ArrayList<TakeOrder>();
	private Result validate;

	public TakeOrder getMyOrder() {
		return myOrder;
	}

	public void setMyOrder(TakeOrder myOrder) {
		this.myOrder = myOrder;
	}

	public List<TakeOrder> getTakeOrderList() {
		return tolist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static TakeOrderList parseFromServer(String str)
			throws AppException {
		TakeOrderList orderLst = new TakeOrderList();
		try {
			JSONObject jsonObject = new JSONObject(str);

			Result res = Result.parse(jsonObject);
			orderLst.validate = res;

			if (res.OK()) {
				// data is optional here; when it is absent, myOrder stays null and the list stays
				// empty.
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				
				if (jsonArray != null) {
					JSONObject userObj = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						TakeOrder take = new TakeOrder();
						userObj = (JSONObject) jsonArray.opt(i);
						// userId, number and name are required, while img and tip default to an
						// empty string, and praise and hasPraised default to 0.
						take.setUserId(userObj.getString("userId"));
						take.setNumber(userObj.getInt("number"));
						take.setName(userObj.getString("name"));
						take.setImg(userObj.optString("img"));
						take.setTip(userObj.optString("tip"));
						take.setPraise(userObj.optInt("praise"));
						take.setHasPraised(userObj.optInt("hasPraised"));
							
						// Index 0 is kept apart from the rest, so tolist holds one fewer entry
						// than the data array.
						if(i == 0){
							orderLst.myOrder = take;
						}else{
							orderLst.tolist.add(take);
						}
					}
					
				}
			}
		} catch (JSONException e) {

			throw AppException.json(e);
		}
		return orderLst;
	}

}
