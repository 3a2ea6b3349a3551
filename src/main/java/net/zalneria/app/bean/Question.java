/*
 * Holds one consultation question whose state flags are ints; it is filled by the QuestionList
 * parsers, each of which sets only some fields. Its ordering puts questions without an asker id
 * first and sorts by askTime within each group.
 */
package net.zalneria.app.bean;

import net.zalneria.app.common.StringUtils;

/**
 * 咨询实体类
 * 
 */
@SuppressWarnings("serial")
public class Question extends Entity implements Comparable<Question> {

	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	public int getImgFlag() {
		return imgFlag;
	}
	public void setImgFlag(int imgFlag) {
		this.imgFlag = imgFlag;
	}

	private Result validate; //验证结果
	private long questId;
	private String title;
	private String askTime;  //提问时间
	private String askerId;	 //提问人id
	private String content;  //提问内容
	private int isAnswer;	//是否已回答
	private int isRead;		//是否已阅读
	private int imgFlag;    // 是否包含图片
	private int isEvaluate;  // 是否已评价
	private int isClosed;	 //是否已关闭

    
	public long getQuestId() {
		return questId;
	}

	public void setQuestId(long questId) {
		this.questId = questId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAskerId() {
		return askerId;
	}

	public void setAskerId(String askerId) {
		this.askerId = askerId;
	}

	public int getIsAnswer() {
		return isAnswer;
	}

	public void setIsAnswer(int isAnswer) {
		this.isAnswer = isAnswer;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAskTime() {
		return askTime;
	}

	public void setAskTime(String askTime) {
		this.askTime = askTime;
	}

	public int getIsEvaluate() {
		return isEvaluate;
	}
	
	public void setIsEvaluate(int isEvaluate) {
		this.isEvaluate = isEvaluate;
	}
	
	public int getIsClosed() {
		return isClosed;
	}
	
	public void setIsClosed(int isClosed) {
		this.isClosed = isClosed;
	}
	
	/**
	 * Equality uses the inherited id field, not questId, so two questions with the same questId
	 * but different id values are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof Question
				&& id == ((Question) obj).id;
    }

	/**
	 * An empty askerId (per StringUtils.isEmpty) sorts before a non-empty one; within a group the
	 * comparison is reversed, so the greater askTime comes first. Example: with this.askTime "b"
	 * and other "a", "a".compareTo("b") is negative, so this sorts first. askTime must be non-null
	 * for two questions in the same group.
	 */
	@Override
	public int compareTo(Question obj) {
		if(StringUtils.isEmpty(askerId))
		{
			if(StringUtils.isEmpty(obj.askerId))
				return obj.askTime.compareTo(askTime);
			else
				return -1;
		}
		else
		{
			if(StringUtils.isEmpty(obj.askerId))
				return 1;
			else
				return obj.askTime.compareTo(askTime);
		}
	}
}
