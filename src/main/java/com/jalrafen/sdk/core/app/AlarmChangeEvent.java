/*
 * Event carrying one int code: 1 for a new alarm, 2 for an edited alarm.
 */
package com.jalrafen.sdk.core.app;

public class AlarmChangeEvent {
    public static final int CODE_NEW_ALARM = 1;
    public static final int CODE_EDIT_ALARM = 2;

    private int code = CODE_NEW_ALARM;

    public AlarmChangeEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
