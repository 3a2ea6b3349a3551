/*
 * Date arithmetic on yyyy-MM-dd strings, plus current date and time strings. A new formatter is
 * made on each call, and an unparsable date raises IllegalArgumentException.
 */
package net.zalneria.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 本地日期计算（日期格式 yyyy-MM-dd）
 */
public class LocalDateUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 在日期上加减天数
	 */
	public static String computeDateByDay(String date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse(date));
		cal.add(Calendar.DATE, days);
		return new SimpleDateFormat(DATE_FORMAT).format(cal.getTime());
	}

	public static String getCurrDateStr() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	public static String getCurrHHMM() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	public static String getCurrTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 两个日期相差的天数（end - begin）
	 */
	public static int getDateInterval(String begin, String end) {
		long diff = parse(end).getTime() - parse(begin).getTime();
		// Rounding rather than truncating absorbs a daylight-saving hour, so a span containing a
		// 23-hour day still counts whole days; for example, 47 hours rounds to 2.
		return (int) Math.round(diff / (24d * 60 * 60 * 1000));
	}

	private static Date parse(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date: " + date, e);
		}
	}
}
