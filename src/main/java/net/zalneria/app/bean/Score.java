/*
 * Holds one credits record: its own id, the credits value as a string, and the entry's time and
 * title.
 */
package net.zalneria.app.bean;

public class Score extends Entity {
	private long creId;
	private String credits;
	private String time;
	private String title;

	public long getCreId() {
		return creId;
	}

	public void setCreId(long creId) {
		this.creId = creId;
	}

	public String getCredits() {
		return credits;
	}

	public void setCredits(String credits) {
		this.credits = credits;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
