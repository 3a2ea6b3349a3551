/*
 * Holds one day's editable alarm: weekday index, time in seconds, enabled flag and an offset that
 * is set separately.
 */
package com.jalrafen.sdk.ui.feature.alarm.custom;

public class AlarmCustomInfo{
	private int offset;
	private int weekday;
	private int seconds;
	private boolean enabled;

	/**
	 * The offset stays 0 until setOffset is called; toString leaves it out.
	 */
	public AlarmCustomInfo(int weekday,int seconds,boolean enabled) {
  this.seconds=seconds;
		this.weekday=weekday;
		this.enabled=enabled;
	}

	public int getSecondsGMT() {
		return seconds;
	}
	public int getOffset(){return offset;}
	public void setOffset(int offset){this.offset=offset;}
	public void setSecondsGMT(int seconds){this.seconds=seconds;}

	public int getWeekday(){ return weekday;}
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "AlarmCustomizeInfo{" +
				"seconds=" + seconds +
				", weekday=" + weekday +
				", enabled=" + enabled +
				'}';
	}
}
