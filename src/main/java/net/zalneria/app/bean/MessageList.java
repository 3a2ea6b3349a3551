/*
 * Turns a server JSON reply into a list of message entries plus the reply's Result. The Result is
 * stored before anything else is read, and entries come from the "data" array only when it reports
 * OK; otherwise the list stays empty. JSON errors are rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表实体类
 * 
 */
public class MessageList extends Entity {

	private Result validate; //验证结果
    private List<MessageEle> msglist = new ArrayList<MessageEle>();

	public Result getValidate() {
		return validate;
	}

	public int getMessageListCount() {
		return msglist.size();
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this object.
	 */
	public List<MessageEle> getMessageList() {
		return msglist;
	}

	
    public static MessageList parseFromServer(String jsonStr) throws AppException
    {
    	MessageList mlist = new MessageList();
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			Result res = Result.parse(jsonObject);
			mlist.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					MessageEle ms = new MessageEle();
					JSONObject obj = (JSONObject)jsonArray.opt(i);
					
					// msgId, status and title must be present or the whole parse fails; content,
					// time and url fall back to empty strings.
					ms.setMsgId(obj.getLong("msgId"));
					ms.setStatus(obj.getInt("status"));
					ms.setTitle(obj.getString("title"));
					ms.setContent(obj.optString("content"));
					ms.setTime(obj.optString("time"));
					ms.setUrl(obj.optString("url"));
					
					mlist.msglist.add(ms);
				}
			}
			return mlist;
    	} catch (JSONException e) {
			throw AppException.json(e);
		}
    }
    
}
