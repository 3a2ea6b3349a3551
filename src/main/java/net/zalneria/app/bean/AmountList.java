/*
 * Turns a server JSON reply into a list of Amount records plus the reply's Result. parseFromServer
 * stores the parsed Result first and walks the "data" array only when that Result reports OK. Each
 * element's fields are copied into a new Amount, which is appended in array order.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmountList extends Entity {
	
	/**
	 * Stays empty when the Result is not OK, so a zero count can mean either no records or a
	 * rejected reply.
	 */
	private List<Amount> amntlst = new ArrayList<Amount>();
	
	private Result validate;
	
	public int getAmountListCount(){
		return amntlst.size();
	}
	
	public List<Amount> getAmountList(){
		return amntlst;
	}

	public Result getValidate() {
		return validate;
	}

	public static AmountList parseFromServer(String str) throws AppException{
		AmountList amntlist = new AmountList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            amntlist.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    Amount amnt = new Amount();
                    JSONObject obj = (JSONObject)jsonArray.opt(i);
                    // amountId is required, and a missing or non-numeric id fails the parse as
                    // AppException; the text fields read as empty when absent.
                    amnt.setAmountId(obj.getLong("amountId"));
                    amnt.setTitle(obj.optString("title"));
                    amnt.setTime(obj.optString("time"));
                    amnt.setAmount(obj.optString("amount"));
                    amntlist.amntlst.add(amnt);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return amntlist;
	}
}
