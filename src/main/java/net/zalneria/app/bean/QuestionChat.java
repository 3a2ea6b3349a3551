/*
 * Holds one entry of a consultation chat: who posted it, the text, the operation type and time,
 * and any attached images with their original and thumbnail urls.
 */
package net.zalneria.app.bean;

import java.io.Serializable;
import java.util.List;

public class QuestionChat extends Entity {

	/**
	 * 咨询对话中的一张图片：原图和缩略图地址
	 */
	public class QuestionImage implements Serializable {
		public String originalUrl;
		public String thumbUrl;
	}

	private String content;
	private String optTime;
	/**
	 * Operation type is kept as a string, and no values are checked here.
	 */
	private String optType;
	private String userAvatar;
	private String userId;
	private String userName;
	/**
	 * Null until setImageLst is called. getImageLst returns the stored list itself, not a copy.
	 */
	private List<QuestionImage> imageLst;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Lets the entity id be assigned; Entity only exposes it for reading.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setImageLst(List<QuestionImage> imageLst) {
		this.imageLst = imageLst;
	}

	public String getOptTime() {
		return optTime;
	}

	public void setOptTime(String optTime) {
		this.optTime = optTime;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<QuestionImage> getImageLst() {
		return imageLst;
	}
}
