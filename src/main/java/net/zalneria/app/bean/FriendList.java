/*
 * Parses a server reply into Friend objects plus the reply's Result. The list is filled from the
 * "data" array only when the Result is OK, one Friend per element in order. JSON errors are
 * rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends Entity {
	
	private List<Friend> friendList = new ArrayList<Friend>();
	
	private Result validate;

	public Result getValidate() {
		return validate;
	}

	public List<Friend> getFriendList() {
		return friendList;
	}

	public static FriendList parseFromServer(String str) throws AppException{
		FriendList flist = new FriendList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            flist.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    Friend fd = new Friend();
                    JSONObject fdObj = (JSONObject)jsonArray.opt(i);
                    // sortId, userId, tip and follow are required and fail the parse if missing;
                    // name and img default to empty strings.
                    fd.setSortId(fdObj.getInt("sortId"));
                    fd.setUserId(fdObj.getString("userId"));
                    fd.setName(fdObj.optString("name"));
                    fd.setImg(fdObj.optString("img"));
                    fd.setTip(fdObj.getString("tip"));
                    fd.setFollow(fdObj.getInt("follow"));
                    flist.friendList.add(fd);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return flist;
	}	
}
