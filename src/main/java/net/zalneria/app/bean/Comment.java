/*
 * Holds one reply in a comment thread: its id, text and time, the author's id, nickname and
 * avatar, the reply it targets, and its praise state. Values go in through setters and come back
 * out through getters, except userId, which has a setter but no getter here.
 */
package net.zalneria.app.bean;

public class Comment extends Entity {
	/**
	 * Praise state is stored as an int, not a boolean, and this class gives no meaning to
	 * particular values.
	 */
	private int hasPraised;
	private String reContent;
	private long reId;
	private int rePraiseCount;
	private String reTargetNickname;
	/**
	 * Id of the reply this one targets; it is paired with reTargetNickname.
	 */
	private long reTargetReId;
	private String reTime;
	private String userAvatar;
	private String userId;
	private String userNickname;

	public int getHasPraised() {
		return hasPraised;
	}

	public void setHasPraised(int hasPraised) {
		this.hasPraised = hasPraised;
	}

	public String getReContent() {
		return reContent;
	}

	public void setReContent(String reContent) {
		this.reContent = reContent;
	}

	public long getReId() {
		return reId;
	}

	public void setReId(long reId) {
		this.reId = reId;
	}

	public int getRePraiseCount() {
		return rePraiseCount;
	}

	public void setRePraiseCount(int rePraiseCount) {
		this.rePraiseCount = rePraiseCount;
	}

	public String getReTargetNickname() {
		return reTargetNickname;
	}

	public void setReTargetNickname(String reTargetNickname) {
		this.reTargetNickname = reTargetNickname;
	}

	public long getReTargetReId() {
		return reTargetReId;
	}

	public void setReTargetReId(long reTargetReId) {
		this.reTargetReId = reTargetReId;
	}

	public String getReTime() {
		return reTime;
	}

	public void setReTime(String reTime) {
		this.reTime = reTime;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}
}
