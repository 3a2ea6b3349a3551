/*
 * Parses a server reply into three day and count figures. validate holds the parsed Result, and
 * the figures are read from the data object only when that Result is OK.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeContinue extends Entity {

	private int continuousDays;
	private int cumulativeDays;
	private int number;
	/**
	 * Has no initializer, so it stays null until parseFromServer assigns it.
	 */
	private Result validate;

	public int getContinuousDays() {
		return continuousDays;
	}

	public void setContinuousDays(int continuousDays) {
		this.continuousDays = continuousDays;
	}

	public int getCumulativeDays() {
		return cumulativeDays;
	}

	public void setCumulativeDays(int cumulativeDays) {
		this.cumulativeDays = cumulativeDays;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static TakeContinue parseFromServer(String str) throws AppException {
		TakeContinue tc = new TakeContinue();
		try {
			JSONObject jsonObject = new JSONObject(str);

			Result res = Result.parse(jsonObject);
			tc.validate = res;

			if (res.OK()) {
				// data must be present once the reply is OK. Each figure uses optInt, so a missing
				// key leaves 0.
				JSONObject dataObj = jsonObject.getJSONObject("data");
				tc.continuousDays = dataObj.optInt("continuousDays");
				tc.cumulativeDays = dataObj.optInt("cumulativeDays");
				tc.number = dataObj.optInt("number");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return tc;
	}

}
