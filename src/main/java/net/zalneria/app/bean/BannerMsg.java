/*
 * Holds a banner message. The message id, open type, time, title and url can only be set, because
 * this class offers no getters for them.
 */
package net.zalneria.app.bean;

public class BannerMsg extends Entity {
	private long msgId;
	private String openType;
	private String time;
	private String title;
	private String url;

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
