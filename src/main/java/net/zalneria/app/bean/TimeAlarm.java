/*
 * Holds one hour slot of a daily reminder view: a time label, hint text, hint color and event id.
 * getTimeAlarmListByRemindList builds the full day. It first fills slots 00:00 through 23:00 with
 * blank hints. It then lays each type-1 remind point onto the slot whose index is the hour before
 * its first colon, choosing the color and default text from the point's status.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.common.StringUtils;

public class TimeAlarm extends Entity{
	
	/**
	 * Color keys stored in hintColor: PINK for status 0, GREEN for status 1 and GRAY for status 2.
	 * TimeAlarmList reuses PINK and GREEN.
	 */
	public final static String PINK = "pink";
	public final static String GREEN = "green";
	public final static String GRAY = "gray";
	private String time;
	private String alarmHint;
	private String hintColor;
	private Result validate;
	private long eventId;

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAlarmHint() {
		return alarmHint;
	}

	public void setAlarmHint(String alarmHint) {
		this.alarmHint = alarmHint;
	}

	public String getHintColor() {
		return hintColor;
	}

	public void setHintColor(String hintColor) {
		this.hintColor = hintColor;
	}
	
	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}



	public static List<TimeAlarm> getTimeAlarmListByRemindList(List<RemindPoint> lst){
		List<TimeAlarm> alarm_lst = new ArrayList<TimeAlarm>();
		// The list index equals the hour, so alarm_lst.get(hour) later finds the right slot. Hours
		// below 10 get a leading zero, e.g. 7 becomes 07:00.
		for(int i=0;i<24;i++) {
			TimeAlarm alarm = new TimeAlarm();
			if(i < 10){
				alarm.setTime("0"+ i +":00");
			} else {
				alarm.setTime(i + ":00");
			}
			// Empty strings, not null, mark a slot that has no reminder.
			alarm.setAlarmHint("");
			alarm.setHintColor("");
			alarm_lst.add(alarm);
		}
		
		// A null list yields the 24 blank slots unchanged.
		if(null != lst) {
			for(RemindPoint rp:lst){
				
				// only reminds of type 1 are placed on the hourly list
				if(rp.getRemindType() == 1){
					String remindTime = rp.getRemindTime();
					if(!StringUtils.isEmpty(remindTime)) {
						try{
							// Only the hour part is used, so 08:30 lands on slot 8. A later point
							// in the same hour overwrites the earlier point's event id, hint and
							// color.
							String rTime = remindTime.split(":")[0];
							// The hour must be 0–23 for get to succeed. A non-numeric hour throws
							// NumberFormatException, which is caught below and skips only that
							// point.
							int index = Integer.parseInt(rTime);
							TimeAlarm alarm = alarm_lst.get(index);
							alarm.setEventId(rp.getEventId());
							// A non-empty remind message replaces the default text for every
							// status. With a status other than 0, 1 or 2, the slot takes the event
							// id but keeps its blank hint and color.
							if( rp.getRemindStatus() == 0 ) {
								alarm.setHintColor(PINK);
								if(StringUtils.isEmpty(rp.getRemindMsg())) {
									alarm.setAlarmHint("该服药了");
								} else {
									alarm.setAlarmHint(rp.getRemindMsg());
								}
							} else if(rp.getRemindStatus() == 1){
								alarm.setHintColor(GREEN);
								if(StringUtils.isEmpty(rp.getRemindMsg())) {
									alarm.setAlarmHint("已按时服药");
								} else {
									alarm.setAlarmHint(rp.getRemindMsg());
								}
							} else if(rp.getRemindStatus() == 2) {
								alarm.setHintColor(GRAY);
								if(StringUtils.isEmpty(rp.getRemindMsg())) {
									alarm.setAlarmHint("未服药");
								} else {
									alarm.setAlarmHint(rp.getRemindMsg());
								}
							}
						} catch (NumberFormatException e) {
							
						}
					}
					
				}

			}
		}
		return alarm_lst;
	}
}
