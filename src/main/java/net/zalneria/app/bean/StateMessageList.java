/*
 * Builds a list of StateMessage entries from one of two sources. parseFromServer reads a server
 * JSON reply's data array, storing the parsed Result in validate and filling entries only when it
 * is OK. getFromDbCache reads rows from a database cursor instead and fills a subset of the
 * fields.
 */
package net.zalneria.app.bean;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.common.DbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateMessageList extends Entity {

	private List<StateMessage> stateMsglist = new ArrayList<StateMessage>();
	private Result validate = new Result();

	public List<StateMessage> getStateMsglist() {
		return stateMsglist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static StateMessageList parseFromServer(String str) throws AppException {
		StateMessageList slist = new StateMessageList();

		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			slist.validate = res;

			if (res.OK()) {

				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int j = 0; j < jsonArray.length(); j++) {
					StateMessage sh = new StateMessage();
					JSONObject shareJson = (JSONObject) jsonArray.opt(j);
					// sortId defaults to 0 when absent. operation, feedId, uid, userName,
					// avatarUrl and sendTime are required, and a missing one aborts the parse
					// through AppException.
					sh.setSortId(shareJson.optLong("sortId", 0));
					sh.setOperation(shareJson.getString("operation"));
					sh.setFeedId(shareJson.getLong("feedId"));
					sh.setFeedContent(shareJson.optString("feedContent"));
					sh.setFeedPicUrl(shareJson.optString("feedPicUrl"));
					sh.setUid(shareJson.getString("uid"));
					sh.setUserName(shareJson.getString("userName"));
					sh.setAvatarUrl(shareJson.getString("avatarUrl"));
					sh.setGender(shareJson.optString("gender"));
					sh.setSendTime(shareJson.getString("sendTime"));
					sh.setMessage(shareJson.optString("message"));

					slist.stateMsglist.add(sh);
				}
			}

		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return slist;
	}
	
	/**
	 * Fills only operation, feedId, avatarUrl, userName and message from cursor columns 1–5, and
	 * column 0 is not read. validate stays a fresh Result.
	 */
	public static StateMessageList getFromDbCache(Context ctx) {
		Cursor cur = DbHelper.getInstance(ctx).getFeedNtfListCur();
		StateMessageList slist = new StateMessageList();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs and an empty list is returned.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			StateMessage sm = new StateMessage();
			sm.setOperation(cur.getString(1));
			// Column 2 is read as text and parsed, so a non-numeric value throws
			// NumberFormatException.
			sm.setFeedId(Long.parseLong(cur.getString(2)));
			sm.setAvatarUrl(cur.getString(3));
			sm.setUserName(cur.getString(4));
			sm.setMessage(cur.getString(5));
			
			slist.getStateMsglist().add(sm);
			cur.moveToNext();
		}
		cur.close();
		
		return slist;
	}

}
