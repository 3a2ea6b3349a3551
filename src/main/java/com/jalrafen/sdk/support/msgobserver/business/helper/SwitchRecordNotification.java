/*
 * Bundles a device id with a list of switch records and a week-day number. setDeviceId and
 * setSwitchRecordList return this for chaining, while setWeekDay returns nothing; the list is
 * stored and returned as given.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.util.List;

public class SwitchRecordNotification {
    private String mDeviceId;
    private List<SwitchRecord> mSwitchRecordList;

    private int weekDay;

    public String getDeviceId() {
        return mDeviceId;
    }

    public SwitchRecordNotification setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        return this;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    public List<SwitchRecord> getSwitchRecordList() {
        return mSwitchRecordList;
    }

    public SwitchRecordNotification setSwitchRecordList(List<SwitchRecord> switchRecordList) {
        mSwitchRecordList = switchRecordList;
        return this;
    }
}
