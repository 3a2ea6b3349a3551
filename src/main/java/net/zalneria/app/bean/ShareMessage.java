package net.zalneria.app.bean;

public class ShareMessage extends Entity {
	private String avatarUrl;
	private String feedContent;
	private long feedId;
	private String feedPicUrl;
	private String gender;
	private String message;
	private String operation;
	private String sendTime;
	private long sortId;
	private String uid;
	private String userName;

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getFeedContent() {
		return feedContent;
	}

	public void setFeedContent(String feedContent) {
		this.feedContent = feedContent;
	}

	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}

	public String getFeedPicUrl() {
		return feedPicUrl;
	}

	public void setFeedPicUrl(String feedPicUrl) {
		this.feedPicUrl = feedPicUrl;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setSortId(long sortId) {
		this.sortId = sortId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
