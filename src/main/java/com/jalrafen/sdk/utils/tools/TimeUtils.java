/*
 * Converts between Unix seconds or milliseconds and display strings, and derives local day
 * numbers, seconds past local midnight and weekday indexes. The day arithmetic adds the default
 * time zone's raw offset to Unix seconds, while the Calendar-based helpers use the default zone
 * through Calendar. Clock strings follow the device's 24-hour setting, and getTimeByString reads
 * back both forms that getTime produces.
 */
package com.jalrafen.sdk.utils.tools;

import android.text.format.DateFormat;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

  /** date format **/
  public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");

  public static final SimpleDateFormat DATE_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
  public static final SimpleDateFormat DATE_FORMAT_DATE_H_M = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  private TimeUtils() {
    throw new AssertionError();
  }

  public static int getCurrentTzOffset() {
    // Raw offset in seconds, not counting daylight saving; UTC+8 gives 28800.
    return TimeZone.getDefault().getRawOffset() / 1000;
  }

  /**
   * milliseconds to string
   */
  public static String getTimeFormat(long timeInMillis, SimpleDateFormat dateFormat) {
    return dateFormat.format(new Date(timeInMillis));
  }

  // gmt seconds of time.
  public static int getTimeFromZeroClock (int time) {
    // Seconds since local midnight. Example: time 0 in UTC+8 gives 28800, which is 08:00. A
    // negative sum gives a negative remainder.
    return (getCurrentTzOffset() + time) % (24 * 60 * 60);
  }

  // gmt seconds of time.
  public static int getTimeForDayCount(int time) {
    // Local day number since the epoch; two timestamps on the same local date give the same value.
    // Example: 86399 in UTC+8 gives (28800 + 86399) / 86400 = 1.
    return (getCurrentTzOffset() + time) / (24 * 60 * 60);
  }

  public static String getDateTime(long timeInMillis) {
    return getTimeFormat(timeInMillis, DEFAULT_DATE_FORMAT);
  }

    public static String getDateTime(int timesecond) {
        // Widened to long before multiplying, so values beyond about 24.8 days of seconds do not
        // overflow int.
        return getTimeFormat((long)timesecond * 1000, DEFAULT_DATE_FORMAT);
    }

  public static String getDateTime_HH_MM(long timeInMillis) {
    return getTimeFormat(timeInMillis, DATE_FORMAT_DATE_H_M);
  }

  public static String getDateTime_HH_MM(int timesecond) {
    return getTimeFormat((long)timesecond * 1000, DATE_FORMAT_DATE_H_M);
  }

  public static String getDate(int timesecond) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis((long) timesecond * 1000);
    // Calendar months are 0-based, hence the +1; month and day are padded to two digits in the
    // default zone.
    return String.format("%d-%02d-%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

    public static String getDate(int timesecond, int addYear) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) timesecond * 1000);
        // Shifts only the year field; month and day stay as they are.
        return String.format("%d-%02d-%02d",c.get(Calendar.YEAR) + addYear,c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

  public static int getToday() {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis());
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 2 gives Monday = 0 through
    // Saturday = 5 and Sunday = -1, which is remapped to 6.
    int day = c.get(Calendar.DAY_OF_WEEK) -2;
    if(day < 0) {
      day = 6;
    }
    return day;
  }

  public static int getToday(int timesecond) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis((long) timesecond * 1000);
    int day = c.get(Calendar.DAY_OF_WEEK) -2;
    if(day < 0) {
      day = 6;
    }
    return day;
  }

  /**
   * formats the clock time of the given seconds as hours and minutes
   */
  public static String getTime(int timeSecondGmt) {
      // The String second argument selects the private int overload below, not the
      // SimpleDateFormat one.
      return getTimeFormat(timeSecondGmt, "");
  }

    private static String getTimeFormat(int timeSeconds, String prefix) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(1000 * (long) timeSeconds);
        // Negative input fails with AssertionError instead of formatting a time before the epoch.
        if(timeSeconds < 0 ) {
            throw new AssertionError(prefix+" timeSeconds:"+timeSeconds);
        }

        String s;
        if (DateFormat.is24HourFormat(BaseApplication.getContext())) {
            s = String.format( prefix+"%02d:%02d",c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } else {
            // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: 13:05 becomes 01:05 PM and
            // 00:10 becomes 12:10 AM.
            int hour = c.get(Calendar.HOUR);
            if(hour ==0){
                hour = 12;
            }
            s = String.format(prefix+"%02d:%02d %s", hour, c.get(Calendar.MINUTE),c.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM");
        }
        return s;
    }


    public static int getTimeByString(String timestr) {
        int time = 0;
        // Five characters means HH:mm, so 07:30 gives 27000. Eight characters means hh:mm followed
        // by AM or PM. Any other length returns 0, and hour or minute text that is not a number
        // throws NumberFormatException.
        if( timestr.length() == 5) {
            String hourstr = timestr.substring(0,2);
            String minutestr = timestr.substring(3);
            time = Integer.valueOf(hourstr) * 60 * 60 + Integer.valueOf(minutestr) * 60 ;
        } else if (timestr.length() == 8) {
            String hourstr = timestr.substring(0,2);
            String minutestr = timestr.substring(3,5);
            boolean isPM = timestr.substring(6).equals("PM");
            int hour = Integer.valueOf(hourstr);
            int minute = Integer.valueOf(minutestr);
            // Twelve counts as zero before the PM shift: 12:30 PM gives 1800 + 43200 = 45000, and
            // 12:30 AM gives 1800.
            if( hour == 12) {
                time =  minute * 60;
            }else {
                time = hour * 60 * 60 + minute * 60 ;
            }
            if(isPM) {
                time += 12 * 60 * 60;
            }
        }
        return time;
    }


    /**
     * get current time in milliseconds
     */
    public static long getCurrentTimeInLong() {
        return System.currentTimeMillis();
    }

    /**
     * get current time in milliseconds format
     */
    public static String getCurrentTimeInString() {
        return getDateTime(getCurrentTimeInLong());
    }

    /**
     * get current time formatted with the given dateFormat
     */
    public static String getCurrentTimeInString(SimpleDateFormat dateFormat) {
        return getTimeFormat(getCurrentTimeInLong(), dateFormat);
    }

    public static String getMonth(int monthOhYear) {
        String [] weeks =  BaseApplication.getContext().getResources().getStringArray(R.array.month);
        // The argument indexes the month array directly, so a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        return weeks[monthOhYear];
    }

    public static int getDayDiff(Calendar c1, Calendar c2) {

        // Counts whole UTC days, not local ones, so two times on different local dates but within
        // the same UTC day give 0.
        return (int)(c1.getTimeInMillis()/86400000) - (int)(c2.getTimeInMillis()/86400000);
    }

    public static String getWeek(int dayOfWeek) {
        // dayOfWeek follows Calendar, where SUNDAY is 1
        String [] weeks =  BaseApplication.getContext().getResources().getStringArray(R.array.weeks);
        return weeks[dayOfWeek - 1];
    }

}
