/*
 * Builds a list of news items from a server JSON reply. parseFromServer keeps the parsed Result
 * and, only when it reports OK, reads each element of the "data" array into a News object in array
 * order. The parser never fills newsType, so it stays null until setNewsType is called. JSON
 * errors surface as AppException.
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
public class NewsList extends Entity {

	private String newsType;
	private Result validate; //验证结果
    private List<News> newslist = new ArrayList<News>();
    
    
	public String getNewsType() {
		return newsType;
	}

	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}
	
	public int getNewsCount() {
		return newslist.size();
	}

	public List<News> getNewslist() {
		return newslist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

    


	
    public static NewsList parseFromServer(String jsonStr) throws AppException {
    	NewsList nlist = new NewsList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Result res = Result.parse(jsonObject);
			nlist.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					News ns = new News();
					JSONObject newsObj = (JSONObject)jsonArray.opt(i);
					
					// id, title, picUrl and detailUrl are required: if any one is missing, the
					// call throws and the whole parse fails.
					ns.setId(newsObj.getLong("id"));
					ns.setTitle(newsObj.getString("title"));
					// Optional text fields default to an empty string, and the int flags and
					// counts default to 0.
					ns.setContent(newsObj.optString("content"));
					ns.setPicUrl(newsObj.getString("picUrl"));
					ns.setDetailUrl(newsObj.getString("detailUrl"));
					ns.setPubTime(newsObj.optString("pubTime"));
					ns.setReadCount(newsObj.optInt("readCount"));
					ns.setTopFlag(newsObj.optInt("topFlag"));
					ns.setFavoriteFlag(newsObj.optInt("favoriteFlag"));
					ns.setType(newsObj.optInt("type"));
					
					nlist.newslist.add(ns);
				}
			}
			return nlist;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }
}
