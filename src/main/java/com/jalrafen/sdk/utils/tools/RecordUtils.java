/*
 * Turns a record's Unix-second timestamp into a relative label: today, yesterday, a weekday name
 * for two to six days back, and otherwise a year-month-day date. Days are compared as local day
 * numbers from TimeUtils.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.jalrafen.sdk.R;

public class RecordUtils {

    public static String getRecordTimeStr(int timestamp, Context context) {
        final int today = (int) (System.currentTimeMillis() / 1000);
        // Positive for past timestamps. Example: now on local day 19000 and the timestamp on day
        // 18997 gives 3, which picks a weekday name. A future timestamp gives a negative value and
        // keeps the date.
        int betweenDay = daysBetween(today, timestamp);
        String timestr = TimeUtils.getDate(timestamp);
        if (betweenDay == 0) {
            timestr = context.getString(R.string.today);
        } else if (betweenDay == 1) {
            timestr = context.getString(R.string.yesterday);
        } else if (1 < betweenDay && betweenDay < 7) {
            // getToday maps Monday to 0 through Sunday to 6, so the seven_day array must list
            // Monday first.
            timestr = context.getResources().getStringArray(R.array.seven_day)[TimeUtils.getToday(timestamp)];
        }
        return timestr;
    }

    public static int daysBetween(int timestamp1, int timestamp2) {
        return TimeUtils.getTimeForDayCount(timestamp1) - TimeUtils.getTimeForDayCount(timestamp2);
    }

}
