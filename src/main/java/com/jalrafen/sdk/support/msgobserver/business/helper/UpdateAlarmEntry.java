/*
 * Builds a little-endian alarm update payload: current time and alarm version as ints, then the
 * latency bytes, then the serialized alarm list and offset list. Both alarm and customize must be
 * set before array() or getLen() runs, or those calls throw NullPointerException.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UpdateAlarmEntry {

    private int current_time;
    private int alarm_version;
    private byte[] latency;
    private AlarmListEntry alarm;
    private AlarmOffsetListEntry customize;
    private int len;

    public byte[] array() {
        // The 24 covers the two ints (8 bytes) plus latency, so the buffer is filled exactly when
        // latency is 16 bytes and each sub-list's array() matches its getLen().
        ByteBuffer buffer = ByteBuffer.allocate(alarm.getLen() + 24 + customize.getLen());
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(current_time);
        buffer.putInt(alarm_version);
        buffer.put(latency);
        buffer.put(alarm.array());
        buffer.put(customize.array());

        return buffer.array();
    }

    //        current_time, int, 本地此时时间
    //        alarm_version, int, 本地闹钟版本号
    public int getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(int current_time) {
        this.current_time = current_time;
    }

    public int getAlarm_version() {
        return alarm_version;
    }

    public void setAlarm_version(int alarm_version) {
        this.alarm_version = alarm_version;
    }

    public byte[] getLatency() {
        return latency;
    }

    public void setLatency(byte[] latency) {
        this.latency = latency;
    }

    public AlarmListEntry getAlarm() {
        return alarm;
    }

    public void setAlarm(AlarmListEntry alarm) {
        this.alarm = alarm;
    }

    public AlarmOffsetListEntry getCustomize() {
        return customize;
    }

    public void setCustomize(AlarmOffsetListEntry customize) {
        this.customize = customize;
    }

    public int getLen() {
        // Recomputes from the parts on each call, replacing any value stored by setLen.
        len = alarm.getLen() + 24 + customize.getLen();
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }
}
