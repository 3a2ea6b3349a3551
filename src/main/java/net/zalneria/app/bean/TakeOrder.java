/*
 * Holds one user entry with a name, image, tip and number, plus a praise count and an int praise
 * flag. All of these are set and read through plain accessors.
 */
package net.zalneria.app.bean;

public class TakeOrder extends Entity {
	/**
	 * An int flag, as in Comment, and no values are interpreted here.
	 */
	private int hasPraised;
	private String img;
	private String name;
	private int number;
	/**
	 * A count, separate from the hasPraised flag above.
	 */
	private int praise;
	private String tip;
	private String userId;

	public int getHasPraised() {
		return hasPraised;
	}

	public void setHasPraised(int hasPraised) {
		this.hasPraised = hasPraised;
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

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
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
