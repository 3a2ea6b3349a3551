/*
 * Converts a server reply into Comment objects and keeps the reply's Result. The "data" array is
 * read only when the Result is OK, and each element becomes one Comment in array order. A JSON
 * error anywhere discards the partial list and surfaces as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends Entity {
	
	private List<Comment> commlist = new ArrayList<Comment>();
	
	private Result validate;
	
	public int getCommentListCount(){
		return commlist.size();
	}
	
	public List<Comment> getCommentList(){
		return commlist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static CommentList parseFromServer(String str) throws AppException{
		CommentList list = new CommentList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            list.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    Comment comm = new Comment();
                    JSONObject commJson = (JSONObject)jsonArray.opt(i);
                    // reId, reContent, reTime, rePraiseCount, userId and userNickname are required
                    // and abort the parse if absent or mistyped; the reply target and the avatar
                    // are optional.
                    comm.setReId(commJson.getLong("reId"));
                    comm.setReContent(commJson.getString("reContent"));
                    comm.setReTime(commJson.getString("reTime"));
                    comm.setRePraiseCount(commJson.getInt("rePraiseCount"));
                    // Optional numeric fields default to 0 when absent, so a comment with no reply
                    // target gets reTargetReId 0 and hasPraised 0.
                    comm.setReTargetReId(commJson.optLong("reTargetReId"));
                    comm.setReTargetNickname(commJson.optString("reTargetNickname"));
                    comm.setUserId(commJson.getString("userId"));
                    comm.setUserNickname(commJson.getString("userNickname"));
                    comm.setUserAvatar(commJson.optString("userAvatar"));
                    comm.setHasPraised(commJson.optInt("hasPraised"));
                    list.commlist.add(comm);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return list;
	}
}
