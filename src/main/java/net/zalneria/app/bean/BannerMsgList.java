/*
 * Parses a server JSON reply into BannerMsg items plus the reply's Result. The list is filled from
 * the "data" array only when the Result is OK, one item per element in order. Any JSON error
 * discards the partial list and is rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerMsgList extends Entity {

	private List<BannerMsg> msglist = new ArrayList<BannerMsg>();
	
	private Result validate;
	
	public Result getValidate() {
		return validate;
	}

	public int getBannerMsgListCount(){
		return msglist.size();
	}
	
	public List<BannerMsg> getBannerMsgList(){
		return msglist;
	}
	
	public static BannerMsgList parseFromServer(String str) throws AppException{
		BannerMsgList mlist = new BannerMsgList();						
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
            mlist.validate = res;
            if(res.OK()){
            		JSONArray jsonArray = jsonObject.getJSONArray("data");
            		for(int i=0; i<jsonArray.length(); i++){
                    BannerMsg msg = new BannerMsg();
                    JSONObject mdObj = (JSONObject)jsonArray.opt(i);
                    // msgId, title and openType are required, so a missing one aborts the whole
                    // parse; url and time default to empty strings.
                    msg.setMsgId(mdObj.getLong("msgId"));
                    msg.setTitle(mdObj.getString("title"));
                    msg.setUrl(mdObj.optString("url"));
                    msg.setOpenType(mdObj.getString("openType"));
                    msg.setTime(mdObj.optString("time"));
                    mlist.msglist.add(msg);
            		}
            }
		} 
		catch (JSONException e) {
			throw AppException.json(e);
		}
		return mlist;
	}	
}
