/*
 * Holds one moment in milliseconds and converts it to whole seconds, to unique alarm ids, and to
 * weekday numbers in GMT or the device's zone.
 */
package com.jalrafen.sdk.utils.common.lang;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 以秒为单位的时间点（1970-01-01 UTC 起）。星期序号按中国习惯：周一为 0，周日为 6。
 */
public class GMTime {

    /**
     * Shared by every instance and guarded by the class lock.
     */
    private static int sLastAlarmId;

    private final long mMillis;

    private GMTime(long millis) {
        mMillis = millis;
    }

    public static GMTime now() {
        return new GMTime(System.currentTimeMillis());
    }

    public static GMTime from(int timeSeconds) {
        // The long multiplier keeps seconds times 1000 from overflowing int.
        return new GMTime(timeSeconds * 1000L);
    }

    public int toTimeSeconds() {
        return (int) (mMillis / 1000);
    }

    /**
     * 用作新闹钟 id 的秒数；同一秒内多次取值时依次加一，保证不重复
     */
    public int toTimeSecondsForAlarmID() {
        synchronized (GMTime.class) {
            int id = toTimeSeconds();
            // If the last id was 100 and the clock reads second 100, the result is 101; a later
            // call at second 150 gives 150. Ids can therefore run ahead of the clock.
            if (id <= sLastAlarmId) {
                id = sLastAlarmId + 1;
            }
            sLastAlarmId = id;
            return id;
        }
    }

    public int getWeekDayIndexGmt() {
        return weekDayIndex(TimeZone.getTimeZone("GMT"));
    }

    public int getWeekDayIndexLoc() {
        return weekDayIndex(TimeZone.getDefault());
    }

    private int weekDayIndex(TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        // Near midnight, the same instant can fall on different weekdays in GMT and in the local
        // zone.
        calendar.setTimeInMillis(mMillis);
        // Calendar: SUNDAY=1 ... SATURDAY=7 → 周一 0 ... 周日 6
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }
}
