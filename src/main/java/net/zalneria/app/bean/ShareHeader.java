/*
 * Copies a profile summary out of a ShareList into read-only fields. The getters return null or 0
 * until load has been called.
 */
package net.zalneria.app.bean;

/**
 * 分享列表头部：被查看用户的资料（昵称、头像、背景图、关注/粉丝数）
 */
public class ShareHeader extends Entity {

	private String userName;
	private String avatar;
	private String feedBgImgUrl;
	private int follower;
	private int fans;
	private int follow;
	private String tip;

	/**
	 * Overwrites every field from the given list. A null list throws NullPointerException before
	 * any field changes.
	 */
	public void load(ShareList list) {
		userName = list.getUserName();
		avatar = list.getAvatar();
		feedBgImgUrl = list.getFeedBgImgUrl();
		follower = list.getFollower();
		fans = list.getFans();
		follow = list.getFollow();
		tip = list.getTip();
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getFeedBgImgUrl() {
		return feedBgImgUrl;
	}

	public int getFollower() {
		return follower;
	}

	public int getFans() {
		return fans;
	}

	public int getFollow() {
		return follow;
	}

	public String getTip() {
		return tip;
	}
}
