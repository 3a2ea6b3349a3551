/*
 * Holds a list of Question objects parsed from server JSON replies. Four parsers serve different
 * listings and share one pattern: store the Result, then, only when it reports OK, turn each
 * element of the "data" array into a Question in array order. They differ in which fields they
 * read, so any field a parser skips keeps its Java default (null or 0). getUnReadCount counts
 * unread entries in such a list, and JSON errors surface as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询列表实体类
 * 
 */
public class QuestionList extends Entity {

	private Result validate; //验证结果
    private List<Question> queslist = new ArrayList<Question>();

	public int getQuestionlistCount() {
		return queslist.size();
	}

	/**
	 * Returns the live list, so sorting or editing it changes this object.
	 */
	public List<Question> getQuestionlist() {
		return queslist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/**
	 * Counts questions whose askerId is empty (per StringUtils.isEmpty) and whose isRead is 0.
	 * Example: entries ("", 0), ("", 1) and ("x", 0) give a count of 1. The list must be non-null.
	 */
	public static int getUnReadCount(List<Question> quesLst)
	{
		int count = 0;
		for(Question ques : quesLst)
		{
			if(StringUtils.isEmpty(ques.getAskerId()) && ques.getIsRead() == 0)
				count++;
		}
		return count;
	}
	
    /**
     * Reads only questId, content and title, all of them required; askTime stays null, so sorting
     * these entries with compareTo would hit a null askTime.
     */
    public static QuestionList parseQuestionCaseList(String jsonStr) throws AppException {
    	QuestionList quesLst = new QuestionList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Result res = Result.parse(jsonObject);
			quesLst.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					Question ques = new Question();
					JSONObject quesJson = (JSONObject)jsonArray.opt(i);
					
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setTitle(quesJson.getString("title"));

					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }
	
    /**
     * questId, content and askTime are required; imgFlag is optional and is 0 when missing.
     */
    public static QuestionList parseDocQuestionList(String jsonStr) throws AppException {
    	QuestionList quesLst = new QuestionList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);

			Result res = Result.parse(jsonObject);
			quesLst.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					Question ques = new Question();
					JSONObject quesJson = (JSONObject)jsonArray.opt(i);
					
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskTime(quesJson.getString("askTime"));
					ques.setImgFlag(quesJson.optInt("imgFlag"));
					
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }
    
    /**
     * Reads the same three required fields plus five optional int flags, each 0 when missing;
     * askerId is never set here.
     */
    public static QuestionList parseMyQuestionList(String jsonStr) throws AppException {
    	QuestionList quesLst = new QuestionList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Result res = Result.parse(jsonObject);
			quesLst.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					Question ques = new Question();
					JSONObject quesJson = (JSONObject)jsonArray.opt(i);
					
					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskTime(quesJson.getString("askTime"));
					ques.setIsAnswer(quesJson.optInt("isAnswer"));
					ques.setIsRead(quesJson.optInt("isRead"));
					ques.setImgFlag(quesJson.optInt("imgFlag"));
					ques.setIsEvaluate(quesJson.optInt("isEvaluate"));
					ques.setIsClosed(quesJson.optInt("isClosed"));
					
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }

    /**
     * askerId is read with optString, so a missing asker id becomes an empty string; isRead is not
     * read and stays 0.
     */
    public static QuestionList parseOthersQuestionList(String jsonStr) throws AppException {
    	QuestionList quesLst = new QuestionList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);

			Result res = Result.parse(jsonObject);
			quesLst.validate = res;
			if(res.OK()){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
			
				for(int i = 0; i < jsonArray.length(); i++){
					Question ques = new Question();
					JSONObject quesJson = (JSONObject)jsonArray.opt(i);

					ques.setQuestId(quesJson.getLong("questId"));
					ques.setContent(quesJson.getString("content"));
					ques.setAskTime(quesJson.getString("askTime"));
					ques.setImgFlag(quesJson.optInt("imgFlag"));
					ques.setAskerId(quesJson.optString("askerId"));
					
					quesLst.queslist.add(ques);
				}
			}
			return quesLst;
		}catch(JSONException e){
			throw AppException.json(e);
		}
    }
}
