/*
 * Builds a 42-cell month grid for a calendar view. refreshAdapter moves to the first day of the
 * given month, steps back to the week start defined by MedCalendarHelper.SUNDAY, and stores 42
 * consecutive dates. getView builds a new cell for each date. It grays days outside the month and
 * colors in-month days by the state MedCalendarHelper returns for that date's string. The selected
 * date overrides the background color, and today gets a green text color. setSelectedDate only
 * stores the date and does not notify the adapter itself.
 */
package net.zalneria.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.common.MedCalendarHelper;
import net.zalneria.app.common.StringUtils;

/**
 * 服药日历一个月的表格（6周×7天，周日开始），按 MedCalendarHelper 中的状态着色
 */
public class CalendarGridViewAdapter extends BaseAdapter {

	private Context context;
	private Calendar calStartDate = Calendar.getInstance();	// 表格第一天
	private Calendar calSelected = Calendar.getInstance();		// 选中的日期
	private Calendar calToday = Calendar.getInstance();
	private int iMonthViewCurrentMonth = 0;						// 当前月份
	private List<Date> titles = new ArrayList<Date>();

	public CalendarGridViewAdapter(Context context, Calendar cal) {
		this.context = context;
		// Starting the selection at time zero keeps the selected color off every cell of any grid
		// that does not contain that day.
		calSelected.setTimeInMillis(0);
		refreshAdapter(cal);
	}

	/**
	 * 以cal所在的月份重建表格
	 */
	public void refreshAdapter(Calendar cal) {
		calStartDate.setTime(cal.getTime());
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		// This is the offset from the week start. For example, if the 1st is a Wednesday
		// (DAY_OF_WEEK 4) and SUNDAY equals Calendar.SUNDAY (1), iDay is 3 and the grid starts
		// three days before the 1st.
		int iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - MedCalendarHelper.SUNDAY;
		calStartDate.add(Calendar.DATE, -iDay);
		titles.clear();
		// The loop steps a clone, so calStartDate keeps pointing at the first grid cell.
		Calendar c = (Calendar) calStartDate.clone();
		// Six rows of seven give 42 cells. That is enough even for a 31-day month whose 1st falls
		// at offset 6, which needs 37 cells.
		for (int i = 0; i < 42; i++) {
			titles.add(c.getTime());
			c.add(Calendar.DATE, 1);
		}
		notifyDataSetChanged();
	}

	public void setSelectedDate(Calendar cal) {
		calSelected.setTime(cal.getTime());
	}

	public int getCount() {
		return titles.size();
	}

	public Object getItem(int position) {
		return titles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER);
		// Cells are square, one seventh of the screen width, when the context is an Activity;
		// otherwise they are 100 pixels high.
		int width = context instanceof Activity
				? ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 7 : 100;
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width));

		Date date = titles.get(position);
		Calendar calCell = Calendar.getInstance();
		calCell.setTime(date);

		TextView tv = new TextView(context);
		tv.setId(R.id.tv_calendar);
		tv.setGravity(Gravity.CENTER);
		tv.setText(String.valueOf(calCell.get(Calendar.DAY_OF_MONTH)));
		tv.setTag(date);
		cell.addView(tv);

		// Comparing only the month is enough, because the grid spans just the previous, current
		// and next month, and those month numbers all differ.
		boolean inMonth = calCell.get(Calendar.MONTH) == iMonthViewCurrentMonth;
		tv.setTextColor(inMonth ? Color.BLACK : Color.GRAY);

		// The date string is the lookup key. A null state, or a day outside the month, leaves the
		// cell white.
		String state = MedCalendarHelper.getState(StringUtils.toDateString(date));
		int bg = Color.WHITE;
		if (inMonth && state != null) {
			if (MedCalendarHelper.STATE_TAKEN.equals(state))
				bg = Color.parseColor("#A6D785");
			else if (MedCalendarHelper.STATE_UNTAKEN.equals(state))
				bg = Color.parseColor("#F5B7A5");
			else
				bg = Color.parseColor("#CCCCCC");
		}
		// The selection color wins over the state color. The today highlight changes only the text
		// color, and it is skipped when today is also the selected day.
		if (sameDay(calCell, calSelected))
			bg = Color.parseColor("#FFCC66");
		else if (sameDay(calCell, calToday))
			tv.setTextColor(Color.parseColor("#FF669933"));
		cell.setBackgroundColor(bg);
		return cell;
	}

	/**
	 * Comparing year and day of year ignores the time of day.
	 */
	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
