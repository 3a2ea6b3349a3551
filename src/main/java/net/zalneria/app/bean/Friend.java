/*
 * Holds one friend entry: user id, display name, image, tip text, sort position and follow state,
 * each set and read through plain accessors.
 */
package net.zalneria.app.bean;

public class Friend extends Entity {
	/**
	 * Follow state is kept as an int, and this class gives no meaning to its values.
	 */
	private int follow;
	private String img;
	private String name;
	/**
	 * An int here, while Doctor and StateMessage keep their sortId as a long.
	 */
	private int sortId;
	private String tip;
	private String userId;

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
