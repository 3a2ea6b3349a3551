/*
 * Pairs a list of BoxAlarm objects with an int lastTime, which stay null and zero until the
 * setters run. getAlarms returns the held list itself.
 */
package com.jalrafen.sdk.support.data;

import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.ArrayList;

public class SendAlarmEntity {
    private ArrayList<BoxAlarm> alarms;
    private int lastTime;

    public ArrayList<BoxAlarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(ArrayList<BoxAlarm> alarms) {
        this.alarms = alarms;
    }

    public int getLastTime() {
        return lastTime;
    }

    public void setLastTime(int lastTime) {
        this.lastTime = lastTime;
    }
}
