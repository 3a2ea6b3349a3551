/*
 * Holds a list of ShareMessage items and a Result. The list is filled either by parsing a server
 * JSON reply or by reading rows from the local database through DbHelper.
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

public class ShareMessageList  extends Entity{
	
	private List<ShareMessage> shareMsglist;
	/**
	 * Set from the reply's status in parseFromServer. A list built only by the constructor holds a
	 * new Result.
	 */
	private Result validate;
	public ShareMessageList(){
		shareMsglist = new ArrayList<ShareMessage>();
		validate = new Result();
	}
	public List<ShareMessage> getShareMsglist() {
		return shareMsglist;
	}
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	/**
	 * @param json
	 * @return
	 * @throws AppException
	 */
	public static ShareMessageList parseFromServer(String json)
			throws AppException
	{
		ShareMessageList slist = new ShareMessageList();
		ShareMessage sh;
		try {
			JSONObject jsonObject = new JSONObject(json);
			Result res = Result.parse(jsonObject);
			slist.validate = res;
			// Items are read only when the parsed Result reports OK. Otherwise the list stays
			// empty and the status is available through getValidate.
			if (res.OK()) {
				// Fields read with get are required: a missing one throws JSONException, which is
				// rethrown as AppException.json, and no list is returned. Fields read with
				// optString become empty strings when absent.
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int j = 0; j < jsonArray.length(); j++) {
					sh = new ShareMessage();
					JSONObject shareJson = (JSONObject) jsonArray.opt(j);
					sh.setSortId(shareJson.getLong("sortId"));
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
					slist.shareMsglist.add(sh);
				}
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		
		return slist;
	}
	
	// 从本地数据库读取动态通知列表
	public static ShareMessageList getFromServer(Context ctx){
		// Reads the local database cursor, not the server.
		Cursor cur = DbHelper.getInstance(ctx).getFeedNtfListCur();
		ShareMessageList slist = new ShareMessageList();
		// Reads columns 1 to 5 by index and never reads column 0. An empty cursor yields an empty
		// list. Column 2 must parse as a long, or Long.parseLong throws NumberFormatException.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			ShareMessage sm = new ShareMessage();
			// Only these five fields are set, and validate keeps the Result made by the
			// constructor.
			sm.setOperation(cur.getString(1));
			sm.setFeedId(Long.parseLong(cur.getString(2)));
			sm.setAvatarUrl(cur.getString(3));
			sm.setUserName(cur.getString(4));
			sm.setMessage(cur.getString(5));
			slist.getShareMsglist().add(sm);
			cur.moveToNext();
		}
		cur.close();
		return slist;
	}
}
