/*
 * Writes one info log line per alarm action, with the alarm id, device id, request code, formatted
 * trigger time and an optional repeat note.
 */
package com.jalrafen.sdk.utils.tools;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

public class LogFormat {

    public static void logAlarm(String tag, String method, BoxAlarm boxAlarm, int requestCode, int triggerAtSeconds) {
        // The short form passes an empty repeat note, so the line ends in a trailing space.
        logAlarm(tag, method, boxAlarm, requestCode, triggerAtSeconds, "");
    }

    public static void logAlarm(String tag, String method, BoxAlarm boxAlarm, int requestCode, int triggerAtSeconds, String repeat) {
        // triggerAtSeconds is passed through TimeUtils.getDateTime, so the log shows a formatted
        // time rather than raw seconds.
        LogUtils.i(tag, String.format("%s: alarm %d device %s request %d trigger %s %s", method,
                boxAlarm.getAlarm().getAlarmId(), boxAlarm.getAlarm().getDeviceId(), requestCode,
                TimeUtils.getDateTime(triggerAtSeconds), repeat));
    }
}
