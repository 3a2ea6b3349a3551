/*
 * A picker popup with wheels for day, hour, minute and, in 12-hour mode, AM/PM. The day wheel
 * lists 300 consecutive days from the origin time, with the current day labelled as today.
 * Whenever any wheel stops scrolling, setDateData rebuilds a Calendar from the origin plus the
 * wheel positions and passes it with a display label to the listener, which must not be null.
 * showAtLocation with a Calendar sets the wheels from it and reports that value once before
 * showing; Done only dismisses.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.widget.pickerview.lib.ArrayWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.NumericWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class PopupDateSelect extends PopupWindow implements View.OnClickListener {
    WheelView mDate;
    WheelView mHour;
    WheelView mMinute;
    WheelView mZone;

    TextView mDone;

    public interface OnDateSelectedListener {
        /**
         * The label is the day text followed by HH:mm, or in 12-hour mode by a comma, hh:mm and AM
         * or PM.
         */
        void select(Calendar calendar, String value);
    }

    OnDateSelectedListener mDateSelectedListener;

    Context mContext;

    Calendar mCalendar;

    /**
     * Start of the day list in ms, never later than construction time.
     */
    long oringinTime;

    Calendar mNowCalendar;
    Calendar mOriginCalender;

    /**
     * Day labels in wheel order; index i is the origin plus i days.
     */
    ArrayList<String> dateList = new ArrayList<>();
    boolean hasAddTodayString;
    public PopupDateSelect(Context context, OnDateSelectedListener dateSelectedListener, int originTime/* UTC second */) {
        super(context);
        mContext = context;
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(true);

        this.setAnimationStyle(R.style.timepopwindow_anim_style);

        LayoutInflater mLayoutInflater = (LayoutInflater) LayoutInflater.from(context);
        View rootView = mLayoutInflater.inflate(R.layout.popup_date_select, null);

        setContentView(rootView);

        // Replaces the earlier true, so touches outside do not dismiss.
        this.setOutsideTouchable(false);

        // 初始化各个选择器
        mDone = (TextView) rootView.findViewById(R.id.done);
        mDone.setOnClickListener(this);

        mDate = (WheelView) rootView.findViewById(R.id.date);
        mHour = (WheelView) rootView.findViewById(R.id.hour);
        mMinute = (WheelView) rootView.findViewById(R.id.minute);
        mZone = (WheelView) rootView.findViewById(R.id.zone);

        mDateSelectedListener = dateSelectedListener;

        mCalendar = Calendar.getInstance();

        mHour.setCyclic(true);
        mMinute.setCyclic(true);

        mMinute.setAdapter(new NumericWheelAdapter(0, 59));
        // The hour index means 0–23 in 24-hour mode and 1–12 otherwise; setDateData and
        // showAtLocation rely on this mapping.
        if (android.text.format.DateFormat.is24HourFormat(mContext)) {
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mZone.setVisibility(View.GONE);
        }else {
            mZone.setVisibility(View.VISIBLE);
            mHour.setAdapter(new NumericWheelAdapter(1, 12));

        }

        mHour.setVisibleItems(5);
        mMinute.setVisibleItems(5);
        mZone.setVisibleItems(5);
        mDate.setVisibleItems(5);

        ArrayList<String> zoneList = new ArrayList<>();
        zoneList.add("AM");
        zoneList.add("PM");
        // Index 0 is AM and 1 is PM, matching Calendar.AM and Calendar.PM.
        mZone.setAdapter(new ArrayWheelAdapter<String>(zoneList,5));

        int textSize = ScreenUtils.getSpValue(mContext,mContext.getResources().getInteger(R.integer.font_size_large_num));
        mHour.TEXT_SIZE = textSize;
        mMinute.TEXT_SIZE = textSize;
        mZone.TEXT_SIZE = textSize;
        mDate.TEXT_SIZE = textSize;

        mHour.addScrollingListener(wheelScrollListener);
        mMinute.addScrollingListener(wheelScrollListener);
        mDate.addScrollingListener(wheelScrollListener);
        mZone.addScrollingListener(wheelScrollListener);

        long currentTime = System.currentTimeMillis();

        // Seconds become ms in long arithmetic so large int values don't overflow; a future time
        // is clamped to now.
        oringinTime = originTime * 1000L;
        if (oringinTime > currentTime) {
            oringinTime = currentTime;
        }
        // 设置初始时间

        mNowCalendar = Calendar.getInstance();
        mOriginCalender = Calendar.getInstance();
        mOriginCalender.setTimeInMillis(oringinTime);

        // 获取之后300天


        for (int i =0; i<300 ; i++) {
            // Reset on each pass because add() changes the calendar in place.
            mCalendar.setTimeInMillis(oringinTime);
            mCalendar.add(Calendar.DAY_OF_MONTH, i);
            // Only the first day matching the current day gets the today label; the flag blocks a
            // second one.
            if (!hasAddTodayString && TimeUtils.getDayDiff(mCalendar,mNowCalendar) == 0) {
                dateList.add(mContext.getString(R.string.today));
                hasAddTodayString = true;
            }else {
                // Chinese labels pass month number (Calendar months are zero-based, hence +1), day
                // and weekday; other languages pass weekday, month name and day to the same format
                // resource.
                if (LanguageUtils.isZH()) {
                    dateList.add(context.getString(R.string.date_format,mCalendar.get(Calendar.MONTH) + 1,mCalendar.get(Calendar.DATE),TimeUtils.getWeek(mCalendar.get(Calendar.DAY_OF_WEEK))));
                }else {
                    dateList.add(context.getString(R.string.date_format,TimeUtils.getWeek(mCalendar.get(Calendar.DAY_OF_WEEK)),TimeUtils.getMonth(mCalendar.get(Calendar.MONTH)),mCalendar.get(Calendar.DATE)));

                }

            }
        }

        mDate.setAdapter(new ArrayWheelAdapter<String>(dateList,14));
    }

    OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView view) {

        }

        @Override
        public void onScrollingFinished(WheelView view) {
            int nDate = mDate.getCurrentItem();
            int nHour = mHour.getCurrentItem();
            int nMinute = mMinute.getCurrentItem();
            int nZone = mZone.getCurrentItem();
            // Only the final positions of all wheels count, whichever wheel moved.
            setDateData();
        }
    };

    private void setDateData() {

        // Starting from the origin makes the day index an offset; seconds and milliseconds keep
        // the origin's values.
        mCalendar.setTimeInMillis(oringinTime);

        int nDate = mDate.getCurrentItem();

        int nHour = mHour.getCurrentItem();
        int nMinute = mMinute.getCurrentItem();

        int nZone = mZone.getCurrentItem();
        mCalendar.add(Calendar.DATE,nDate);
        // In 24-hour mode the zone wheel is hidden but still has a position; HOUR_OF_DAY is set
        // after it below, and Calendar uses the most recently set hour field.
        mCalendar.set(Calendar.AM_PM,nZone);
        mCalendar.set(Calendar.MINUTE,nMinute);

        if (android.text.format.DateFormat.is24HourFormat(mContext))  {
            mCalendar.set(mCalendar.HOUR_OF_DAY,nHour);
            mDateSelectedListener.select(mCalendar,String.format("%s %02d:%02d", dateList.get(nDate), nHour, nMinute));
        }else {
            // Index 0 means 1 o'clock; 12 becomes HOUR 0, which with PM is noon, e.g. index 11 and
            // PM give noon and the label 12:xx PM.
            nHour += 1;
            mCalendar.set(Calendar.HOUR,nHour % 12);
            mDateSelectedListener.select(mCalendar,String.format("%s, %02d:%02d %s", dateList.get(nDate), nHour, nMinute,nZone==1?"PM":"AM"));

        }
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            dismiss();
        }
    }


    public void showAtLocation(View parent, int gravity, int x, int y, Calendar cal) {
           // Wheel positions are set from cal before setDateData reads them back.
           mZone.setCurrentItem(cal.get(Calendar.AM_PM) == Calendar.PM ? 1 : 0);

        mNowCalendar.setTimeInMillis(System.currentTimeMillis());
        mNowCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // Day offset of cal from the origin; earlier dates select the first day.
        int offset = TimeUtils.getDayDiff(cal,mOriginCalender);
        if (offset < 0 ) {
            offset = 0;
        }
        mDate.setCurrentItem(offset);

    if (android.text.format.DateFormat.is24HourFormat(mContext))  {
        mHour.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
    }else {
        // Calendar.HOUR is 0 at 12 o'clock; mapping it to 12 gives wheel index 11, so 12:30 PM
        // selects hour 12 and PM.
        int hour = cal.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        mHour.setCurrentItem(hour - 1);
    }

    mMinute.setCurrentItem(cal.get(Calendar.MINUTE));
        // Reports the initial value before the popup appears; update applies the popup's current
        // settings.
        setDateData();
        update();
        super.showAtLocation(parent, gravity, x, y);

    }



}
