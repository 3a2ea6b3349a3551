/*
 * Wraps a 24-slot list of TimeAlarm hour entries built from remind points.
 * generateTimeAlarmListByReminds fills 00:00–23:00 with blank slots. It then writes each point's
 * message into the slot for that point's hour, colored GREEN for status 1 and PINK for any other
 * status, with no filtering by remind type.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.common.StringUtils;

public class TimeAlarmList extends Entity {
	private int listCount;
	private Result validate;
	private List<TimeAlarm> tmlist=new ArrayList<TimeAlarm>();

	public int getListCount() {
		return listCount;
	}


	public List<TimeAlarm> getTakeMedlist() {
		return tmlist;
	}
	/**
	 * 由remindpoint列表产生TimeAlarm列表list
	 */

	public static TimeAlarmList generateTimeAlarmListByReminds(List<RemindPoint> lst){
		TimeAlarmList alarmLst = new TimeAlarmList();
		for(int i=0;i<24;i++) {
			TimeAlarm alarm = new TimeAlarm();
			if(i < 10){
				alarm.setTime("0"+ i +":00");
			} else {
				alarm.setTime(i + ":00");
			}
			alarm.setAlarmHint("");
			alarm.setHintColor("");
			alarmLst.getTakeMedlist().add(alarm);
		}

		// lst must be non-null here, since it is iterated without a check.
		for(RemindPoint rp:lst){
			String remindTime = rp.getRemindTime();
			if(!StringUtils.isEmpty(remindTime)) {
				try{
					String rTime = remindTime.split(":")[0];
					int index = Integer.parseInt(rTime);
					TimeAlarm alarm = alarmLst.getTakeMedlist().get(index);
					// The message is copied as-is with no default text, so a point with an empty
					// message still turns its slot PINK or GREEN with a blank hint.
					alarm.setAlarmHint(rp.getRemindMsg());
					if(rp.getRemindStatus() == 1) {
						alarm.setHintColor(TimeAlarm.GREEN);
					}else{
						alarm.setHintColor(TimeAlarm.PINK);
					}
				} catch (NumberFormatException e) {

				}
			}

		}
		return alarmLst;
	}
}
