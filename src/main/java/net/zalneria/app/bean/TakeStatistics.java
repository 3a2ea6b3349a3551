/*
 * Holds one dated state entry, with both the date and the state kept as plain strings.
 */
package net.zalneria.app.bean;

public class TakeStatistics extends Entity {
	private String date;
	private String state;

	public void setDate(String date) {
		this.date = date;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDate() {
		return date;
	}

	public String getState() {
		return state;
	}
}
