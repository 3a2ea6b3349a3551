/*
 * Holds one medication-taking record: its id, the date and time as strings, and the credits as a
 * double, whereas Score keeps its credits as a string.
 */
package net.zalneria.app.bean;

public class TakeMedicine extends Entity {
	private double credits;
	private String medDate;
	private long medId;
	private String medTime;

	public double getCredits() {
		return credits;
	}

	public void setCredits(double credits) {
		this.credits = credits;
	}

	public String getMedDate() {
		return medDate;
	}

	public void setMedDate(String medDate) {
		this.medDate = medDate;
	}

	public long getMedId() {
		return medId;
	}

	public void setMedId(long medId) {
		this.medId = medId;
	}

	public String getMedTime() {
		return medTime;
	}

	public void setMedTime(String medTime) {
		this.medTime = medTime;
	}
}
