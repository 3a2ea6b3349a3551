/*
 * Bottom-sheet dialog offering a wheel of calendar days starting today, which reports the chosen
 * day's value and label to a DateChangeListener. The list is built once in the constructor as two
 * parallel lists in Dates: display labels with month, zero-padded day and weekday, and
 * year-month-day values without padding. The initial wheel position comes from the dateStr
 * argument, matched against those values.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PickDateDialog extends DialogFragment implements View.OnClickListener {

    private TextView btnCancel;

    private TextView btnSubmit;

    private WheelView wheelView;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: Sunday is 1 in Calendar, so index 0 is 周日.
     */
    public static String[] weekDays = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Receives the value string, such as year-3-5, and the shown label, such as 3月05日 followed by
     * the weekday.
     */
    public interface DateChangeListener {
        public void onDateChanged(String dateStr, String displayText);
    }

    public PickDateDialog() {
        setArguments(new Bundle());
        // Built at construction time, so the list starts from the day the dialog object was
        // created, not the day it is shown.
        dates = buildDates();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable
            ViewGroup container,
            @Nullable
            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ding_pick_date_dialog,
                container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        wheelView.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Shown at the bottom, full width and content height, on a transparent window
            // background so only the layout's own drawing shows; touching outside dismisses it.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) view.findViewById(R.id.btnSubmit);
        wheelView = (WheelView) view.findViewById(R.id.wheel_view);

        wheelView.setAdapter(new ArrayWheelAdapter<>(dates.displayTexts));

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        refreshSelection();
    }

    private void refreshSelection() {
        View view = getView();
        if (view == null) {
            return;
        }
        // dateStr must use the same unpadded year-month-day form as dateValues; a string not in
        // the list gives index -1.
        wheelView.setCurrentItem(dates.dateValues.indexOf(getArguments().getString("dateStr")));
        wheelView.setCyclic(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {

            if (dateChangeListener != null) {
                // Both lists share indexes, so the wheel position picks the matching value and
                // label.
                dateChangeListener.onDateChanged(dates.dateValues.get(wheelView.getCurrentItem()), dates.displayTexts.get(wheelView.getCurrentItem()));
            }
            dismiss();
        }
    }

    /**
     * displayTexts and dateValues are parallel: entry i in both describes the same day.
     */
    public static class Dates {
        private ArrayList<String> displayTexts;
        private ArrayList<String> dateValues;

        public void setDisplayTexts(ArrayList<String> displayTexts) {
            this.displayTexts = displayTexts;
        }

        public void setDateValues(ArrayList<String> dateValues) {
            this.dateValues = dateValues;
        }

    }

    DateChangeListener dateChangeListener;
    private Dates dates;

    public Dates buildDates() {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date());
        // The entry count equals the length of the current month, counted from today: on day 30 of
        // a 31-day month the list has 31 entries, the last one 30 days ahead, which can lie two
        // months on.
        int maxDay = currentCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today = currentCal.get(Calendar.DAY_OF_MONTH);
        ArrayList<String> displayText = new ArrayList<String>();
        ArrayList<String> dateValues = new ArrayList<String>();
        currentCal.set(Calendar.DAY_OF_MONTH, today);
        for (int i = 0; i < maxDay; i++) {
            String weekDay;
            // The first entry is labelled 今天 instead of a weekday.
            if (i == 0) {
                weekDay = "今天";
            } else {
                weekDay = weekDays[currentCal.get(Calendar.DAY_OF_WEEK) - 1];
            }
            // the list may run into the next year
            int mYear = currentCal.get(Calendar.YEAR);
            int dayOfMonth = currentCal.get(Calendar.DAY_OF_MONTH);
            // Only the label pads the day to two digits; the value keeps the plain number, so day
            // 5 shows as 05日 but is stored as 5.
            String strDay = dayOfMonth < 10 ? "0" + dayOfMonth
                    : "" + dayOfMonth;
            int month = currentCal.get(Calendar.MONTH) + 1;
            displayText.add(month + "月" + strDay + "日 " + weekDay);
            dateValues.add(mYear + "-" + month + "-" + dayOfMonth);
            // Adding one day lets Calendar roll month and year over on its own.
            currentCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        Dates dates = new Dates();
        dates.setDisplayTexts(displayText);
        dates.setDateValues(dateValues);
        return dates;
    }
}
