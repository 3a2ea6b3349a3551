/*
 * Static, month-keyed store of daily medication states for a calendar. Each month's TakeStatistics
 * list becomes a date-to-state map, and a lookup finds the month from the first seven characters
 * of the date. It also yields stop-begin and stop-end flags, and weekday labels rotated to a
 * chosen first day.
 */
package net.zalneria.app.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalneria.app.bean.TakeStatistics;

/**
 * 服药日历的数据：按月（yyyy-MM）缓存每天的服药状态
 * 状态：0 未服药，1 已服药，2 当天开始停药，3 当天结束停药
 */
public class MedCalendarHelper {

	public static final int SUNDAY = Calendar.SUNDAY;
	public static final int MONDAY = Calendar.MONDAY;

	public static final String STATE_UNTAKEN = "0";
	public static final String STATE_TAKEN = "1";
	public static final String STATE_STOP_BEGIN = "2";
	public static final String STATE_STOP_END = "3";

	/** yyyy-MM -> (yyyy-MM-dd -> 状态) */
	public static Map<String, Map<String, String>> statistics = new HashMap<String, Map<String, String>>();

	public static void clearStatisticsData() {
		statistics.clear();
	}

	public static void putTakeStatisticsList(String yearMonth, List<TakeStatistics> list) {
		Map<String, String> days = new HashMap<String, String>();
		for (TakeStatistics ts : list) {
			// When dates repeat, the last state in the list wins; putting the same month again
			// replaces its whole map.
			days.put(ts.getDate(), ts.getState());
		}
		statistics.put(yearMonth, days);
	}

	/**
	 * 某天的状态，未知时返回null
	 */
	public static String getState(String date) {
		if (date == null || date.length() < 7)
			return null;
		Map<String, String> days = statistics.get(date.substring(0, 7));
		return days == null ? null : days.get(date);
	}

	public static int getBeginStopFlag(String date) {
		return STATE_STOP_BEGIN.equals(getState(date)) ? 1 : 0;
	}

	public static int getEndStopFlag(String date) {
		return STATE_STOP_END.equals(getState(date)) ? 1 : 0;
	}

	/**
	 * 从 firstDay 开始的一周七天的简称
	 */
	public static List<String> getDaysOfWeek(int firstDay) {
		String[] names = { "日", "一", "二", "三", "四", "五", "六" };
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// firstDay uses Calendar numbering (Sunday is 1), so MONDAY (2) starts the list at
			// index 1 and wraps round so Sunday comes last.
			days.add(names[(firstDay - 1 + i) % 7]);
		}
		return days;
	}
}
