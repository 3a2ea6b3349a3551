package com.evrodor.dingbox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpecialCalendar {
    /**
     * These formatters are shared by all the static methods and are not thread-safe. They parse
     * and format in the default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * 判断是否为闰年
     *
     * @param year
     * @return boolean
     */
    public static boolean isLeapYear(int year) {

        // Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
        if ((year % 100 == 0 && year % 400 == 0)
                || (year % 100 != 0 && year % 4 == 0)) {
            return true;
        }

        return false;
    }

    /**
     * 获取一个月的天数
     *
     * @param isLeapYear
     * @param month
     * @return
     */
    public static int getDaysInMonth(boolean isLeapYear, int month) {
        // Gives 0 for a month outside 1 to 12.
        int days = 0;

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;
            case 2:
                if (isLeapYear) {
                    days = 29;
                } else {
                    days = 28;
                }

                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;
        }

        return days;
    }

    /**
     * 返回月份第一天的星期值
     *
     * @param year
     * @param month
     * @return
     */
    public static int getFirstWeekday(int year, int month) {
        // Get the calendar for the current time/date
        Calendar today = Calendar.getInstance();

        // Set the calendar to the first day of the month
        today.set(year, month - 1, 1);

        // Day of the week with Monday = 1 and Sunday = 7
        int weekday = today.get(Calendar.DAY_OF_WEEK) - 1;

        // month is 1-based here. Calendar counts Sunday as 1, so it becomes 0 after subtracting
        // one and is then mapped to 7. A month starting on Saturday (7) gives 6.
        if (weekday == 0)
            weekday = 7;

        return weekday;
    }

    /**
     * 根据日期返回星期值
     *
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static int getWeekdayOf(int year, int month, int day) {
        // Get the calendar for the current time/date
        Calendar today = Calendar.getInstance();

        // Set the calendar to the given date
        today.set(year, month - 1, day);

        // Day of the week with Monday = 1 and Sunday = 7
        int weekday = today.get(Calendar.DAY_OF_WEEK) - 1;

        // Same Sunday-to-7 mapping as getFirstWeekday.
        if (weekday == 0)
            weekday = 7;

        return weekday;
    }

    /**
     * 获取日期的时间戳
     *
     * @param date: yyyy-MM-dd
     * @return: milliseconds as a string, or null if the date can't be parsed
     */
    public static String toTimestamp(String date) {
        String timeStamp = null;
        try {
            // The result is midnight in the default time zone. Text after a valid date is ignored.
            timeStamp = String.valueOf(dateFormat.parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (timeStamp != null)
            return timeStamp.trim();
        return null;
    }

    /**
     * 获取当前的日期
     *
     * @return
     */
    public static String getToday() {
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * 获取年份
     * example: yyyy-MM-dd
     *
     * @return
     */
    public static int getYear(String date) {
        // Only the part before the first dash is parsed. Non-numeric text throws
        // NumberFormatException.
        String[] segs = date.split("-");

        return Integer.parseInt(segs[0]);
    }

    /**
     * example 3月3日
     *
     * @param date
     * @return
     */
    public static String formatMonthDay(String date) {
        String[] segs = date.split("-");
        // parseInt drops leading zeros, so a month of "03" and a day of "05" give 3月5日. Fewer than
        // three parts throws.
        return String.valueOf(Integer.parseInt(segs[1])) + "月" + String.valueOf(Integer.parseInt(segs[2])) + "日";
    }

    /**
     * example: yyyy年M月d日
     *
     * @return
     */

    public static String formatChineseDate(String date) {
        String[] segs = date.split("-");

        // Fewer than three dash-separated parts throws ArrayIndexOutOfBoundsException.
        return String.valueOf(Integer.parseInt(segs[0])) + "年" + String.valueOf(Integer.parseInt(segs[1])) + "月" + String.valueOf(Integer.parseInt(segs[2])) + "日";
    }

    /**
     * 当前时间, yyyy-MM-dd HH:mm
     */
    public static String getNow() {
        Date nowDate = new Date();
        return dateTimeFormat.format(nowDate);
    }

    /**
     * 根据周N值，获取某一周
     */
    public static String[] getWeekDates(String year, String month, int weekday) {
        String[] dates = new String[7];

        // The month before January is December of the previous year.
        int beforeMonth = Integer.parseInt(month) - 1 == 0 ? 12 : Integer.parseInt(month) - 1;
        int beforeYear = Integer.parseInt(month) - 1 == 0 ? Integer.parseInt(year) - 1 : Integer.parseInt(year);
        int daysOfbeforeMonth = getDaysInMonth(isLeapYear(beforeYear), beforeMonth);

        int firstWeekday = getFirstWeekday(Integer.parseInt(year), Integer.parseInt(month));

        for (int i = 0; i < dates.length; i++) {
            // weekday is the week number, with Monday first. Example: firstWeekday 3 and a
            // previous month of 30 days. Week 1 gives 29, 30, 1, 2, 3, 4, 5 and week 2 gives 6 to
            // 12.
            if (weekday == 1) {
                if (i < firstWeekday - 1) {
                    int date = daysOfbeforeMonth - (firstWeekday - (i + 2));
                    dates[i] = String.valueOf(date);
                } else {
                    dates[i] = String.valueOf((i - firstWeekday + 2));
                }
            } else {
                int date = (weekday - 2) * 7 + (7 - firstWeekday + 2 + i);
                int daysOfMonth = getDaysInMonth(isLeapYear(Integer.parseInt(year)), Integer.parseInt(month));
                dates[i] = String.valueOf(date > daysOfMonth ? date - daysOfMonth : date);
            }
        }
        return dates;
    }
}
