/*
 * Stateless string helpers: blank checks, regex format checks that reject blank input first,
 * lenient number parsing, and date parsing and relative display. Date formats are held per thread
 * because a SimpleDateFormat cannot be shared across threads. The relative-time methods parse with
 * toDate and compare local day numbers.
 */
package net.zalneria.app.common;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串操作工具包：判空、格式校验、日期和数字的转换与友好显示
 */
public class StringUtils {
	/**
	 * A loose address check: word characters with parts joined by -, + or ., then an @, then a
	 * domain ending in a dot and word characters.
	 */
	private final static Pattern emailer = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	/**
	 * Eleven digits beginning with 1.
	 */
	private final static Pattern mobiler = Pattern.compile("^1\\d{10}$");
	/**
	 * Either 15 digits, or 17 digits followed by a digit or an X in either case.
	 */
	private final static Pattern idcarder = Pattern.compile("^\\d{15}$|^\\d{17}[\\dXx]$");
	private final static Pattern postcoder = Pattern.compile("^\\d{6}$");
	/**
	 * Six to sixteen printable ASCII characters, with space excluded.
	 */
	private final static Pattern passworder = Pattern.compile("^[\\x21-\\x7e]{6,16}$");

	private final static ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	private final static ThreadLocal<SimpleDateFormat> dateOnlyFormater = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/** 刷新时间的显示格式 */
	public final static ThreadLocal<SimpleDateFormat> dateFormaterYS = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM-dd HH:mm");
		}
	};

	/** 判断字符串是否为空：null、空串或只有空白 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	public static boolean isEmail(String email) {
		return !isEmpty(email) && emailer.matcher(email).matches();
	}

	public static boolean isMobileNum(String mobile) {
		return !isEmpty(mobile) && mobiler.matcher(mobile).matches();
	}

	public static boolean isIDCard(String idCard) {
		return !isEmpty(idCard) && idcarder.matcher(idCard).matches();
	}

	public static boolean isPostCode(String postCode) {
		return !isEmpty(postCode) && postcoder.matcher(postCode).matches();
	}

	/** 密码为6到16位可见字符 */
	public static boolean isPasswordChar(String pwd) {
		return !isEmpty(pwd) && passworder.matcher(pwd).matches();
	}

	/** 转为整数，失败时返回0 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		try {
			// Whitespace is trimmed first; decimals such as "3.5" and values outside the int range
			// return 0.
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 把"yyyy-MM-dd HH:mm:ss"或"yyyy-MM-dd"转为日期，失败时返回null */
	public static Date toDate(String sdate) {
		if (isEmpty(sdate))
			return null;
		try {
			// The full date-time format is tried first; a plain date fails it and falls through to
			// the second formatter, which yields midnight.
			return dateFormater.get().parse(sdate);
		} catch (ParseException e) {
			try {
				return dateOnlyFormater.get().parse(sdate);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/** 日期转为"yyyy-MM-dd" */
	public static String toDateString(Date date) {
		return dateOnlyFormater.get().format(date);
	}

	/** 日期转为"yyyy-MM-dd HH:mm:ss" */
	public static String toDatetimeString(Date date) {
		return dateFormater.get().format(date);
	}

	/** 以友好的方式显示时间：刚刚、几分钟前、几小时前、昨天、前天、几天前或日期 */
	public static String friendly_time(String sdate) {
		Date time = toDate(sdate);
		if (time == null)
			return sdate == null ? "" : sdate;
		long diff = System.currentTimeMillis() - time.getTime();
		// This is a calendar-day difference, not elapsed hours, so 23:50 yesterday seen at 00:10
		// shows "昨天" rather than minutes ago.
		long days = dayNumber(new Date()) - dayNumber(time);
		if (days == 0) {
			if (diff < 60000L)
				return "刚刚";
			if (diff < 3600000L)
				return Math.max(diff / 60000L, 1) + "分钟前";
			return diff / 3600000L + "小时前";
		}
		if (days == 1)
			return "昨天";
		if (days == 2)
			return "前天";
		// Three to ten days back shows a count. Anything older, or a future time with a negative
		// day count, falls through to the plain date.
		if (days > 2 && days <= 10)
			return days + "天前";
		return toDateString(time);
	}

	/** 聊天时间：今天只显示时分，其余显示月日时分 */
	public static String friendlyChatTime(String sdate) {
		Date time = toDate(sdate);
		if (time == null)
			return sdate == null ? "" : sdate;
		if (dayNumber(new Date()) == dayNumber(time))
			return new SimpleDateFormat("HH:mm").format(time);
		return new SimpleDateFormat("MM-dd HH:mm").format(time);
	}

	private static long dayNumber(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding the zone and DST offsets to the UTC millis before dividing by one day gives a
		// local day index; in UTC+8, 23:00 and 01:00 the next morning get consecutive numbers.
		return (date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
	}

	/** 数值保留两位小数，非数值原样返回 */
	public static String getDoubleString(Object value) {
		if (value == null)
			return "0.00";
		try {
			// For example, "3.14159" gives "3.14"; DecimalFormat rounds half-even by default.
			return new DecimalFormat("0.00").format(Double.parseDouble(value.toString()));
		} catch (NumberFormatException e) {
			return value.toString();
		}
	}

	/** 金额以元为单位，保留两位小数 */
	public static String getDoubleAmountString(double value) {
		return new DecimalFormat("0.00").format(value);
	}

	/** 一位数左补零到两位 */
	public static String LeftPad_Tow_Zero(int num) {
		return num < 10 ? "0" + num : String.valueOf(num);
	}
}
