/*
 * Wraps a single BoxAlarm in a public field, which the no-argument constructor leaves null.
 */
package com.jalrafen.sdk.support.data;

import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

public class AlarmData {

    public BoxAlarm mBoxAlarm;

    public AlarmData() {

    }

    public AlarmData(BoxAlarm boxAlarm) {
        this.mBoxAlarm = boxAlarm;
    }
}
