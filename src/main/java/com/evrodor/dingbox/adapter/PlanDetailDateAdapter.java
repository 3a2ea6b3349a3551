package com.evrodor.dingbox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrodor.dingbox.utils.SpecialCalendar;
import com.evrodor.dingbox.data.bean.PlanDetailDate;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 计划详情的一周日历：7个格子，周一为第一天，跨月的格子属于上月或下月
 */
public class PlanDetailDateAdapter extends BaseAdapter {

    private final Context context;
    private final int[] years = new int[7];
    private final int[] months = new int[7];
    private final String[] dayNumbers = new String[7];
    private final ArrayList<PlanDetailDate> dates;
    private final boolean containsToday;
    private int selectedPosition = -1;

    public PlanDetailDateAdapter(Context context, int year, int month, int week, boolean isFirstWeek,
                                 boolean containsToday, ArrayList<PlanDetailDate> dates) {
        this.context = context;
        this.dates = dates;
        this.containsToday = containsToday;
        // 第一格：本月1日往前退到周一，再加上(week-1)周
        int firstWeekday = SpecialCalendar.getFirstWeekday(year, month);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -(firstWeekday - 1) + (week - 1) * 7);
        for (int i = 0; i < 7; i++) {
            years[i] = calendar.get(Calendar.YEAR);
            months[i] = calendar.get(Calendar.MONTH) + 1;
            dayNumbers[i] = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public String[] getDayNumbers() {
        return dayNumbers;
    }

    public int getPositionOfDate(int year, int month, int day) {
        for (int i = 0; i < 7; i++) {
            if (years[i] == year && months[i] == month && Integer.parseInt(dayNumbers[i]) == day) {
                return i;
            }
        }
        return -1;
    }

    public int getYear(int position) {
        return years[position];
    }

    public int getMonth(int position) {
        return months[position];
    }

    public int getDay(int position) {
        return Integer.parseInt(dayNumbers[position]);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public Object getItem(int position) {
        return dayNumbers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** 该格子的服药状态，不在计划内时为-1 */
    private int statusOf(int position) {
        String stamp = SpecialCalendar.toTimestamp(years[position] + "-" + months[position] + "-" + dayNumbers[position]);
        for (PlanDetailDate date : dates) {
            if (stamp != null && stamp.equals(SpecialCalendar.toTimestamp(date.getMedicationDate()))) {
                return date.getDateStatus();
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 16, 0, 16);
        textView.setText(dayNumbers[position]);
        int status = statusOf(position);
        textView.setTextColor(status == -1 ? Color.LTGRAY : Color.DKGRAY);
        textView.setBackgroundColor(position == selectedPosition ? Color.parseColor("#3F9CF6") : Color.TRANSPARENT);
        if (position == selectedPosition) {
            textView.setTextColor(Color.WHITE);
        }
        return textView;
    }
}
