/*
 * Shows a dialog with three linked wheels for year, month and day, and reports the chosen date to
 * a listener as strings. The date range and the starting date travel in the fragment's arguments
 * as a BirthDayStruct, which builds the two-digit list for each wheel. setupWheels runs once the
 * view exists, either from onViewCreated or from a later setData. It fills all three wheels and
 * wires the year and month wheels so that changing one rebuilds the lists below it. Submit reads
 * the three current positions back out of the same lists.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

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
import android.widget.TextView;

import com.evrodor.dingbox.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class BirthDayPickDialog extends DialogFragment implements View.OnClickListener {

  private TextView cancelButton;
  private TextView submitButton;
  private WheelView yearWheel, monthWheel, dayWheel;

  private ArrayList<String> years;
  private ArrayList<String> months;
  private ArrayList<String> days;

  /**
   * The data lives in the arguments bundle, so setData can be called before the view exists and
   * the value is still there when onViewCreated runs or the fragment is recreated.
   */
  public BirthDayPickDialog() {
    setArguments(new Bundle());
  }

  /**
   * Stores the range. If the view is already built, the wheels are rebuilt at once; otherwise
   * onViewCreated picks the data up through setupWheels.
   */
  public void setData(BirthDayStruct dataList) {
    getArguments().putSerializable("dataList", dataList);
    if (getView() != null) {
      setupWheels();
    }
  }

  private BirthDayStruct data;
  private CustomDataListener listener;

  /**
   * Detaches the year, month and day listeners, which refer to this dialog's wheels and lists.
   */
  @Override
  public void onDestroy() {
    yearWheel.setOnItemSelectedListener(null);
    monthWheel.setOnItemSelectedListener(null);
    dayWheel.setOnItemSelectedListener(null);
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Removes the dialog's title bar, which has to be requested before the content view is set.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_birthday_pick, container, false);

    return view;
  }

  /**
   * Anchors the window to the bottom edge at full width with a transparent background, and lets a
   * tap outside the dialog cancel it.
   */
  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.setCanceledOnTouchOutside(true);
      dialog.getWindow().setGravity(Gravity.BOTTOM);
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  /**
   * The wheel fields must be found before setupWheels runs, because it writes to all three of
   * them.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    cancelButton = (TextView) view.findViewById(R.id.btnCancel);
    submitButton = (TextView) view.findViewById(R.id.btnSubmit);
    yearWheel = (WheelView) view.findViewById(R.id.wheel_view_year);
    monthWheel = (WheelView) view.findViewById(R.id.wheel_view_month);
    dayWheel = (WheelView) view.findViewById(R.id.wheel_view_day);

    cancelButton.setOnClickListener(this);
    submitButton.setOnClickListener(this);

    setupWheels();
  }

  /**
   * Does nothing until the view exists. The first month and day lists come from currentDate's year
   * and month, and each wheel is moved to the entry equal to currentDate's own text.
   */
  private void setupWheels() {

    if (getView() != null) {
      data = (BirthDayStruct) getArguments().getSerializable("dataList");

      years = data.getYears();
      yearWheel.setAdapter(new ArrayWheelAdapter<>(data.getYears()));//设置"年"的显示数据
      // indexOf finds the year because getYear produces the same plain decimal text as the entries
      // of getYears.
      yearWheel.setCurrentItem(years.indexOf(data.getYear()));

      months = data.getMonths(data.getCurrentDate().get(Calendar.YEAR));
      monthWheel.setAdapter(new ArrayWheelAdapter<>(months));//设置"月"的显示数据
      // getMonth pads to two digits so that it matches the list entries; May, for example, gives
      // "05".
      monthWheel.setCurrentItem(months.indexOf(data.getMonth()));

      days = data.getDays(data.getCurrentDate().get(Calendar.YEAR), data.getCurrentDate().get(Calendar.MONTH) + 1);
      dayWheel.setAdapter(new ArrayWheelAdapter<>(days));//设置"日"的显示数据
      dayWheel.setCurrentItem(days.indexOf(data.getDay()));

      // Changing the year rebuilds the months and then the days, keeping each wheel's old position
      // wherever it still fits.
      yearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          months = data.getMonths(Integer.valueOf(years.get(index)));
          // The old index is read before setAdapter replaces the list, then clamped to the new
          // size. If December (index 11) was selected and the new year offers only "01".."03", the
          // index becomes 2.
          int monthSelectedIndex = Math.min(monthWheel.getCurrentItem(), months.size() - 1);
          monthWheel.setAdapter(new ArrayWheelAdapter<>(months));//设置"月"的显示数据
          monthWheel.setCurrentItem(monthSelectedIndex);

          // The days are computed from the clamped month, so the day list matches what the month
          // wheel now shows.
          days = data.getDays(Integer.valueOf(years.get(index)), Integer.valueOf(months.get(monthSelectedIndex)));
          int daySelectedIndex = Math.min(dayWheel.getCurrentItem(), days.size() - 1);
          dayWheel.setAdapter(new ArrayWheelAdapter<>(days));//设置"日"的显示数据
          dayWheel.setCurrentItem(daySelectedIndex);
        }
      });

      // Changing the month rebuilds only the day list, using the year wheel's current position.
      // Moving from day index 30 of a 31-day month to February 2023 clamps the index to 27.
      monthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          days = data.getDays(Integer.valueOf(years.get(yearWheel.getCurrentItem())), Integer.valueOf(months.get(index)));
          int daySelectedIndex = Math.min(dayWheel.getCurrentItem(), days.size() - 1);
          dayWheel.setAdapter(new ArrayWheelAdapter<>(days));//设置"日"的显示数据
          dayWheel.setCurrentItem(daySelectedIndex);
        }
      });

      yearWheel.setCyclic(false);
      monthWheel.setCyclic(false);
      dayWheel.setCyclic(false);

    }
  }

  /**
   * Submit sends the year as it is and passes month and day through padZero. Both buttons close
   * the dialog, and with no listener set, submit only closes it.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btnCancel) {
      dismiss();
    } else if (v.getId() == R.id.btnSubmit) {
      if (listener != null) {
        int yearIndex = yearWheel.getCurrentItem();
        int monthIndex = monthWheel.getCurrentItem();
        int dayIndex = dayWheel.getCurrentItem();
        listener.onDataSelected(years.get(yearIndex), padZero(months.get(monthIndex)), padZero(days.get(dayIndex)));
      }

      dismiss();
    }
  }

  /**
   * Adds a leading zero to one-character text, so "7" becomes "07". Any other string, including
   * the already padded list entries, is returned unchanged.
   */
  public String padZero(String str) {
    if (str.length() == 1) {
      return "0" + str;
    }

    return str;
  }

  /**
   * Holds the selectable range and the date shown first. It is Serializable so it can be stored in
   * the arguments bundle. startDate and endDate must be set before any list method runs, because
   * each one reads them.
   */
  public static class BirthDayStruct implements Serializable {
    public Calendar startDate;
    public Calendar endDate;
    public Calendar currentDate;

    public void setStartDate(Calendar startDate) {
      this.startDate = startDate;
    }

    public void setEndDate(Calendar endDate) {
      this.endDate = endDate;
    }

    public Calendar getCurrentDate() {
      return currentDate;
    }

    public String getYear() {
      return currentDate.get(Calendar.YEAR) + "";
    }

    /**
     * Calendar.MONTH counts from 0, so one is added before padding; a value of 0 gives "01".
     */
    public String getMonth() {
      int temp = currentDate.get(Calendar.MONTH) + 1;
      return (temp < 10) ? "0" + temp : temp + "";
    }

    public String getDay() {
      int temp = currentDate.get(Calendar.DAY_OF_MONTH);
      return (temp < 10) ? "0" + temp : temp + "";
    }

    public void setCurrentDate(Calendar currentDate) {
      this.currentDate = currentDate;
    }

    /**
     * Months run "01" to "12", except that in startDate's year the list starts at its month, and
     * in endDate's year it stops at its month.
     */
    public ArrayList<String> getMonths(int year) {

      // With startDate in April 2020 and endDate in June 2021, the year 2020 gives "04".."12",
      // 2021 gives "01".."06" and any other year gives all twelve months.
      int startMonth = 1, endMonth = 12;

      ArrayList<String> data = new ArrayList<>();

      if (year == startDate.get(Calendar.YEAR)) {
        startMonth = startDate.get(Calendar.MONTH) + 1;
      }
      if (year == endDate.get(Calendar.YEAR)) {
        endMonth = endDate.get(Calendar.MONTH) + 1;
      }

      for (int i = startMonth; i <= endMonth; i++) {
        if (i < 10) {
          data.add("0" + i);
        } else {
          data.add(i + "");
        }
      }

      return data;
    }

    /**
     * month is 1-based. The month's length comes from a Calendar set to that year and month; 2024
     * and 2, for example, give 29.
     */
    public ArrayList<String> getDays(int year, int month) {

      int startDay = 1;
      Calendar calendar = Calendar.getInstance();
      // Setting day 1 first keeps today's day from carrying the date into the next month before
      // the maximum is read, as 31 would with February.
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month - 1);
      int endDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

      // In startDate's month the list starts at its day, and in endDate's month it stops at its
      // day.
      if (year == startDate.get(Calendar.YEAR) && month == startDate.get(Calendar.MONTH) + 1) {
        // With startDate on 15 March 2020, the call for 2020 and 3 lists "15".."31".
        startDay = startDate.get(Calendar.DAY_OF_MONTH);
      }
      if (year == endDate.get(Calendar.YEAR) && month == endDate.get(Calendar.MONTH) + 1) {
        endDay = endDate.get(Calendar.DAY_OF_MONTH);
      }

      ArrayList<String> data = new ArrayList<>();

      for (int i = startDay; i <= endDay; i++) {
        if (i < 10) {
          data.add("0" + i);
        } else {
          data.add(i + "");
        }
      }

      return data;
    }

    /**
     * Lists every year from startDate's to endDate's inclusive, so 1990 to 1992 gives "1990",
     * "1991" and "1992". A start year after the end year throws.
     */
    public ArrayList<String> getYears() {

      if (startDate.get(Calendar.YEAR) > endDate.get(Calendar.YEAR)) {
        throw new RuntimeException("start after end exception");
      }

      ArrayList<String> data = new ArrayList<>();

      for (int i = startDate.get(Calendar.YEAR); i <= endDate.get(Calendar.YEAR); i++) {
        data.add(i + "");
      }

      return data;
    }
  }

  public void setListener(CustomDataListener listener) {
    this.listener = listener;
  }

  public interface CustomDataListener {
    void onDataSelected(String year, String month, String day);
  }
}
