/*
 * Holds one feed notification as six strings: the constructor stores them and each getter returns
 * its field unchanged. Nothing is validated, so a null argument comes back as null.
 */
package net.zalneria.app.rongim;

/**
 * 动态通知消息（融云自定义消息类型 TB:FeedNtf）
 */
public class FeedNtfMessage {

	/**
	 * Object name given to the constructor; the class never checks it against any particular
	 * value.
	 */
	private String objectName;
	private String operation;
	private String feedId;
	private String avatarUrl;
	private String userName;
	private String message;

	public FeedNtfMessage(String objectName, String operation, String feedId, String avatarUrl,
			String userName, String message) {
		this.objectName = objectName;
		this.operation = operation;
		this.feedId = feedId;
		this.avatarUrl = avatarUrl;
		this.userName = userName;
		this.message = message;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getOperation() {
		return operation;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getUserName() {
		return userName;
	}

	public String getMessage() {
		return message;
	}
}
