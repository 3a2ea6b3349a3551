/*
 * Parses the chat thread of one consultation from a server JSON reply into state flags, an
 * optional answering doctor, an optional evaluation and the chat entries with their images.
 * parseFromServerStr stores the Result first and reads the "data" object only when that Result
 * reports OK. The parser fills the private fields of the two nested classes directly, which Java
 * permits within the outer class. JSON errors are rethrown as AppException.
 */
package net.zalneria.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionChatList extends Entity {
	private int isClosed;
	private int isAllowedEvaluate;
	private String remainTimeTip;
	private AnswerDoctor ansDoc;
	private QuestionEvalute quesEvaluate;
	private Result validate; //验证结果
	private List<QuestionChat> quesChatList = new ArrayList<QuestionChat>();
    
	public int getQuestionChatListCount() {
		return quesChatList.size();
	}

	/**
	 * Returns the live list; the parser appends through this getter, so it must return the field
	 * itself and not a copy.
	 */
	public List<QuestionChat> getQuestionChatList() {
		return quesChatList;
	}

	public int getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(int isClosed) {
		this.isClosed = isClosed;
	}
	
	public int getIsAllowedEvaluate() {
		return isAllowedEvaluate;
	}
	
	public void setIsAllowedEvaluate(int isAllowedEvaluate) {
		this.isAllowedEvaluate = isAllowedEvaluate;
	}
	
	public String getRemainTimeTip() {
		return remainTimeTip;
	}
	
	public void setRemainTimeTip(String remainTimeTip) {
		this.remainTimeTip = remainTimeTip;
	}
	
	public AnswerDoctor getAnsDoc() {
		return ansDoc;
	}
	
	public void setAnsDoc(AnswerDoctor ansDoc) {
		this.ansDoc = ansDoc;
	}
	
	public QuestionEvalute getQuesEvaluate() {
		return quesEvaluate;
	}
	
	public void setQuesEvaluate(QuestionEvalute quesEvaluate) {
		this.quesEvaluate = quesEvaluate;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
    public static QuestionChatList parseFromServerStr(String jsonStr) throws AppException {
    	QuestionChatList qlist = new QuestionChatList();
    	
    	try{
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			Result res = Result.parse(jsonObject);
			qlist.validate = res;
			if(res.OK()){
				JSONObject dataObj = jsonObject.getJSONObject("data");
				
				// Missing flags read as 0 and a missing tip as an empty string.
				qlist.isClosed = dataObj.optInt("isClosed");				
				qlist.isAllowedEvaluate = dataObj.optInt("isAllowedEvaluate");
				qlist.remainTimeTip = dataObj.optString("remainTimeTip");
				
				// optJSONObject gives null when the key is absent or not an object, which leaves
				// ansDoc null, so callers must check for null.
				JSONObject docObj = dataObj.optJSONObject("answerDoctor");
				if(docObj != null)
				{
					qlist.ansDoc = new AnswerDoctor();
					qlist.ansDoc.docId = docObj.optString("docId");
					qlist.ansDoc.docName = docObj.optString("docName");
					qlist.ansDoc.docAvatar = docObj.optString("docAvatar");
					qlist.ansDoc.docPostTitle = docObj.optString("docPostTitle");
					qlist.ansDoc.docHospitalName = docObj.optString("docHospitalName");
				}
				
				// The same rule holds here: quesEvaluate stays null unless an evaluation object is
				// present.
				JSONObject evaluaObj = dataObj.optJSONObject("evaluation");
				if(evaluaObj != null)
				{
					qlist.quesEvaluate = new QuestionEvalute();
					qlist.quesEvaluate.score = evaluaObj.optInt("score");
					qlist.quesEvaluate.score_explain = evaluaObj.optString("score_explain");
					qlist.quesEvaluate.content = evaluaObj.optString("content");
				}
				
				
				
				// "details" is required even when it holds no chats; without it the whole parse
				// fails.
				JSONArray jsonArray = dataObj.getJSONArray("details");
				for(int i = 0; i < jsonArray.length(); i++){
					QuestionChat chat = new QuestionChat();

					JSONObject chatObj = (JSONObject)jsonArray.opt(i);
					// All seven chat fields are required; the avatar is read from the key
					// "userAavatar", so the reply must use that exact key.
					chat.setId(chatObj.getLong("id"));
					chat.setContent(chatObj.getString("content"));
					chat.setUserId(chatObj.getString("userId"));
					chat.setUserName(chatObj.getString("userName"));
					chat.setUserAvatar(chatObj.getString("userAavatar"));
					chat.setOptTime(chatObj.getString("optTime"));
					chat.setOptType(chatObj.getString("optType"));
					
					// A fresh list is made for each chat, so a chat with no "images" array gets an
					// empty list rather than null.
					List<QuestionChat.QuestionImage> imageLst = new ArrayList<QuestionChat.QuestionImage>();
					JSONArray jsonInnerArray = chatObj.optJSONArray("images");
					if(jsonInnerArray != null)
					{
						for(int j = 0; j < jsonInnerArray.length(); j++){
							JSONObject imgObj = (JSONObject)jsonInnerArray.opt(j);
							// QuestionImage is an inner class of QuestionChat, so each image is
							// created bound to the chat it belongs to.
							QuestionChat.QuestionImage image = chat.new QuestionImage();
							image.originalUrl = imgObj.getString("originalUrl");
							image.thumbUrl = imgObj.getString("thumbUrl");
							imageLst.add(image);
						}
					}
					chat.setImageLst(imageLst);
					qlist.getQuestionChatList().add(chat);
				}
			}
			return qlist;
		} catch (JSONException e) {
			throw AppException.json(e);
		}
    }

    /**
     * Evaluation of an answer: score is an int (0 when missing), and score_explain and content are
     * text (empty when missing).
     */
    @SuppressWarnings("serial")
	public static class QuestionEvalute implements Serializable{
    	private int score;
    	private String score_explain;
    	private String content;
    	
		public int getScore() {
			return score;
		}
		public void setScore(int score) {
			this.score = score;
		}
		public String getScore_explain() {
			return score_explain;
		}
		public void setScore_explain(String score_explain) {
			this.score_explain = score_explain;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
    }
    
    /**
     * The doctor who answered; the parser fills every field with optString, so a field the reply
     * omits becomes an empty string.
     */
    @SuppressWarnings("serial")
	public static class AnswerDoctor implements Serializable{
    	private String docId;
    	private String docName;
    	private String docAvatar;
    	private String docPostTitle;
    	private String docHospitalName;
		public String getDocId() {
			return docId;
		}
		public void setDocId(String docId) {
			this.docId = docId;
		}
		public String getDocName() {
			return docName;
		}
		public void setDocName(String docName) {
			this.docName = docName;
		}
		public String getDocAvatar() {
			return docAvatar;
		}
		public void setDocAvatar(String docAvatar) {
			this.docAvatar = docAvatar;
		}
		public String getDocPostTitle() {
			return docPostTitle;
		}
		public void setDocPostTitle(String docPostTitle) {
			this.docPostTitle = docPostTitle;
		}
		public String getDocHospitalName() {
			return docHospitalName;
		}
		public void setDocHospitalName(String docHospitalName) {
			this.docHospitalName = docHospitalName;
		}
    }
}
