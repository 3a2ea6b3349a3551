/*
 * Shows one week of a month calendar in a seven-column GridView inside a ViewFlipper, lets the
 * user swipe between weeks and tap a day, and limits both to the span from the first to the last
 * entry of a date list. setDates copies the list and calls refreshCalendar, which picks today if
 * it lies in that span or else the first entry, works out its year, month and week through
 * setDate, and builds the page. Swipes arrive either through the grid's GestureDetector or through
 * touches forwarded by the host activity, and reach onFling. switchPage then builds the next or
 * previous week, and syncSelection picks a day in it. Title, selected-date and date-count changes
 * go to the host through the callBackDate given to setCallBack.
 */
package com.evrodor.dingbox.ui.plan;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.PlanDetailDateAdapter;
import com.evrodor.dingbox.data.bean.PlanDetailDate;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.utils.SpecialCalendar;

import java.util.ArrayList;

/**
 * year, month and week hold the page being shown and move with every swipe, while parsedYear,
 * parsedMonth and parsedDay keep the date chosen by the last setDate call.
 */
public class PlanDetailDateFragment extends BaseFragment implements GestureDetector.OnGestureListener {
	//弹出日期对应的listener
	private callBackDate dateCallback;
	
	// 滑动的ViewFlipper
	private ViewFlipper flipper = null;
	// 每个日历gridView
	private GridView gridView = null;
	// 手势监听器
	private GestureDetector gestureDetector = null;
	// 日历布局参数
	private LinearLayout.LayoutParams gridParams;
	// 选择的年
	private int parsedYear = 0;
	// 选择的月
	private int parsedMonth = 0;
	// 选择的日
	private int parsedDay = 0;
	// 当前选择的周
	private int selectedWeek = 0;
	// 月的总周数（UI）
	private int monthWeeks = 0;
	//刷新日历时的当天日期
	private String selectedDate;
	//显示的日历的年
	private int year;
	//显示的日历的月
	private int month;
	//显示日历的当前周
	private int week;
	//显示日历的当前日
	private int day;
	//显示日历的最大周数(UI)
	private int maxWeeks;
	// 某月的天数
	private int monthDays = 0;
	// 某月的第一天是星期几
	private int firstWeekday = 0;
	// 某月中的周数(实际)
	private int weeks = 0;
	// 日历对象
	private SpecialCalendar calendar = null;
	// 是否是闰年
	private boolean leapYear = false;
	// 日历Adapter
	private PlanDetailDateAdapter adapter;
	
	/**
	 * Grid index of the selected cell on the current week page; switchPage hands it to the new
	 * adapter before syncSelection picks the final cell.
	 */
	private int selectedPosition = 0;
	
	/**
	 * Owned copy of the caller's list; every range check takes element 0 as the earliest date and
	 * the last element as the latest, so entries are expected in ascending order and the list must
	 * not be empty when those checks run.
	 */
	private ArrayList<PlanDetailDate> dates = new ArrayList<>();
	
	//滑动到头到时候无法向前滑动
	private boolean canFlipBack = true;
    // 滑动到尾部时候无法向后滑动
	private boolean canFlipForward = true;
	
	
	//日期的集合中是否包含今天
	private boolean containsToday;
	
	/**
	 * Read only by syncSelection, when choosing a cell on a newly swiped page.
	 */
	String today = SpecialCalendar.getToday();

	@Override
	public int getLayoutId() {
		return R.layout.ding_plan_detail_date_fragment;
	}

	@Override
	public void initViews(View convertView) {
		// 实例化ViewFLipper
		flipper = (ViewFlipper) convertView.findViewById(R.id.ding_plan_detail_date_flipper);
		// 实例化布局参数
		gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 实例化手势监听器
		gestureDetector = new GestureDetector(this);
	}

	/**
	 * Registers touchListener with the host so swipes outside the grid also change weeks; the cast
	 * means this fragment only works inside PlanDetailActivity.
	 */
	@Override
	public void initData() {
		((PlanDetailActivity) getActivity()).addTouchListener(touchListener);
	}
	
	/**
	 * An empty list returns early in refreshCalendar and leaves the shown page and selection as
	 * they were.
	 */
	public void setDates(ArrayList<PlanDetailDate> dates) {
		this.dates.clear();
		this.dates.addAll(dates);
		refreshCalendar();
	}
	
	/**
	 * 刷新日历
	 */
    private void refreshCalendar() {
		
    	// This is also the date resetToToday returns to.
    	selectedDate = SpecialCalendar.getToday(); //默认选择的为今天
    	
    	if(dates.size() == 0) {
    		return;
    	} else {
    		// isDateInRange also reports the last date and the count through onDatesLoaded, so the
    		// host hears of them on each refresh.
    		if(isDateInRange(selectedDate)) {
    			//若列表中包含今天，默认选择的是今天
    			setDate(selectedDate);
    			// The title uses the selected date's month, even when adjustWeekPosition has moved
    			// the shown page into the next month.
    			updateTitle(String.format(getString(R.string.ding_plan_detail_date_title), parsedYear, parsedMonth));
    			onDateSelected(selectedDate);
    			containsToday = true;
    		} else {
    			//若列表中不包含今天,默认选择的此时是第一天
    			String firstDate = dates.get(0).getMedicationDate();
    			setDate(firstDate);
    			updateTitle(String.format(getString(R.string.ding_plan_detail_date_title), parsedYear, parsedMonth));
    			onDateSelected(firstDate);
    			containsToday = false;
    		}
    	}
    	// setDate must run first, because the grid and adapter are built from the year, month and
    	// week it set.
    	initGridView();
    	bindAdapter();
		
		//清除动画
    	flipper.setFlipInterval(0);
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		flipper.showNext();
		flipper.removeAllViews();
		flipper.addView(gridView, 0);
    	
    	// These checks can only clear the flip flags when the earliest or latest date is on the
    	// page; they never set them back to true.
    	checkFirstDateVisible(adapter.getDayNumbers());
    	checkLastDateVisible(adapter.getDayNumbers(), false);
    }
    
    private void bindAdapter() {
    	adapter = new PlanDetailDateAdapter(getActivity(), year, month, week, week==1 , containsToday, dates);
    	gridView.setAdapter(adapter);
    	// The position is looked up for the parsed date, not for the page's month, so it is still
    	// found when the page belongs to the following month.
    	selectedPosition = adapter.getPositionOfDate(parsedYear, parsedMonth, parsedDay);
    	gridView.setSelection(selectedPosition);
    }
	
	/**
	 * 设置选中的日期，包括各种年月周
	 * @param selectedDate
	 */
	private void setDate(String selectedDate) { 
		// Expects numeric year, month and day separated by '-'; fewer parts or non-numeric parts
		// throw.
		parsedYear = Integer.parseInt(selectedDate.split("-")[0]);
		parsedMonth = Integer.parseInt(selectedDate.split("-")[1]);
		parsedDay = Integer.parseInt(selectedDate.split("-")[2]);
		year = parsedYear;
		month = parsedMonth;
		day = parsedDay;
		// Must run before the week calculation below, which reads the firstWeekday field set here.
		loadMonthInfo(parsedYear,parsedMonth);
		//获取最大周数
		monthWeeks = countWeeks(parsedYear, parsedMonth);
		maxWeeks = monthWeeks;
		// The first row holds 7-firstWeekday+1 days; with firstWeekday 3 that is days 1 to 5, so
		// day 12 gives 12-5=7, divisible by 7, hence week 2, and day 13 gives 8/7+2=3.
		if (parsedDay <= (7-firstWeekday+1)) {
			selectedWeek = 1;
		}else{
			//计算选中的周数,即用第几周显示
		   	if ((parsedDay-(7-firstWeekday+1))%7==0) {
		   		selectedWeek = (parsedDay-(7-firstWeekday+1))/7+1;
    		} else {
    			selectedWeek = (parsedDay-(7-firstWeekday+1))/7+2;
		    }
		}
	   	week = selectedWeek;
	   	// This may advance month and year: when the computed week is the month's last row and that
	   	// row is partial, the page shown is week 1 of the next month.
	   	adjustWeekPosition();
	}
	
	/**
	 * 日期集合中是否包含当前日期
	 * @return
	 */
	public boolean hasToday() {
		return containsToday;
	}
	
	/**
	 * 日期切换回今天
	 */
	public void resetToToday() {
		// Relies on selectedDate from the last refresh; unlike refreshCalendar it neither checks
		// the range nor rebuilds the grid or the flip flags.
		setDate(selectedDate);
		onDateSelected(selectedDate);
		// Takes characters 0 to 3 and 5 to 6, so the date must be a zero-padded year-month-day
		// string.
		updateTitle(selectedDate.substring(0, 4) + "年" + selectedDate.substring(5, 7) + "月");
		bindAdapter();
	}
	
	/*判断日期是否在日期集合的第一天到最后一天的范围内*/
	public boolean isDateInRange(String date) {
		long first = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(0).getMedicationDate()));
		long last = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(dates.size()-1).getMedicationDate()));
		long target = Long.parseLong(SpecialCalendar.toTimestamp(date));
		// Runs on every call, including each tapped cell, so the host receives the last date and
		// count again each time.
		notifyDateCount(dates.get(dates.size()-1).getMedicationDate(), dates.size());
		return target >= first && target <= last;
	}
	
	/*判断是否还可以向前滑动*/
	private void checkFirstDateVisible(String[] date) {
		// A cell equal to the earliest date means no earlier week may be shown.
		for (int i = 0; i < date.length; i++) {
			long one = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(0).getMedicationDate()));
			long other = Long.parseLong(SpecialCalendar.toTimestamp(adapter.getYear(i) + "-" + adapter.getMonth(i) + "-" + date[i]));
			if (one == other) {
				canFlipBack = false;
			}
		}
	}
	
	/*判断是否还可以向后滑动*/
	private void checkLastDateVisible(String[] date, boolean b) {
		for (int i = 0; i < date.length; i++) {
			long one = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(dates.size()-1).getMedicationDate()));
			long other = Long.parseLong(SpecialCalendar.toTimestamp(adapter.getYear(i) + "-" + adapter.getMonth(i) + "-" + date[i]));
			if (one == other) {
				canFlipForward = false;
			}
		}
	}
	
	/**
	 * 计算某月一共有多少周
	 */
	public int countWeeks(int year, int month) {
		// Rows = ceil((firstWeekday-1+days)/7); with firstWeekday 3 and 31 days, 2+31=33 gives 4
		// full rows plus a remainder, so 5. The weeks field is overwritten as a side effect.
		int firstWeekday = firstWeekday(year, month);
		int allDay = calendar.getDaysInMonth(calendar.isLeapYear(year),month);
		if((firstWeekday - 1 + allDay)%7==0) {
			weeks = (firstWeekday - 1 + allDay)/7;
		} else {
			weeks = (firstWeekday - 1 + allDay)/7 + 1;
		}
		return weeks;
	}
	
	public int firstWeekday(int year, int month) {
		return calendar.getFirstWeekday(year, month);
	}
	
	//计算某月最后一天是星期几
	public int daysInMonth(int year, int month) {
		// Returns the weekday of the month's last day; leap status comes from the leapYear field
		// of the last loadMonthInfo call, not from the year argument.
		int daysInMonth = SpecialCalendar.getDaysInMonth(leapYear, month);
		return SpecialCalendar.getWeekdayOf(year, month, daysInMonth);
	}
	
	/**
	 * 载入指定某月的一些信息
	 */
	public void loadMonthInfo(int year, int month) {
		leapYear = SpecialCalendar.isLeapYear(year);
		monthDays = SpecialCalendar.getDaysInMonth(leapYear, month);
		firstWeekday = SpecialCalendar.getFirstWeekday(year, month);
	}
	
	/**
	 * 初始化界面
	 */
	private void initGridView() {
		// Each page gets a new GridView because switchPage keeps the old grid in the flipper while
		// the new one animates in.
		gridView = new GridView(getActivity());
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		
		// 设置手势监听
		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result decides whether the grid consumes the touch, so flings on
				// the grid reach onFling.
				return gestureDetector.onTouchEvent(event);
			}
		});
        
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String year = adapter.getYear(position) + "";
				String month = adapter.getMonth(position) + "";
				String day = adapter.getDayNumbers()[position];
				String date = year + "-" + month + "-" + day;
				// Cells outside the first-to-last span are ignored, so only dates in range can be
				// chosen.
				if(isDateInRange(date)) {
					selectedPosition = position;
		        	adapter.setSelectedPosition(position);
		        	adapter.notifyDataSetChanged();
					String text = String.format(getString(R.string.ding_plan_detail_date_title), year, month);
					updateTitle(text);
					onDateSelected(date);
				}
			}
		});
		
		gridView.setLayoutParams(gridParams);
	}
	
	/** 
     * 屏幕滑动手势监听（左划,右划）
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// More than 80 px of horizontal travel is needed, and velocities are ignored. Moving left
		// shows the next week unless the latest date is on the current page; in that case the
		// method returns false.
		if (e1.getX() - e2.getX() > 80) {
			canFlipForward = true;
	    	checkLastDateVisible(adapter.getDayNumbers(), true);
        	if (canFlipForward) {
        		canFlipBack = true;
        		// week may now exceed the month's rows; adjustWeekPosition in switchPage rolls it
        		// into the next month.
        		week = week + 1;
        		switchPage(0, R.anim.ding_push_left_in, R.anim.ding_push_left_out);
                return true;
        	}
        } else if (e1.getX() - e2.getX() < -80) {	
        	canFlipBack = true;
		    checkFirstDateVisible(adapter.getDayNumbers());
		    if (canFlipBack) {
		    	canFlipForward = true;
	            // week may drop to 0; adjustWeekPosition then moves to the previous month.
	            week = week - 1;
	            switchPage(0, R.anim.ding_push_right_in, R.anim.ding_push_right_out);
			    return true;
		    }
		} 
		return false;
	}
	
	private void switchPage(int index, int resInAnim, int resOutAnim) {
	    initGridView(); // 重新初始化gridview
		// Must run before the adapter is built, so year, month and week already name a valid page.
		adjustWeekPosition();
	    adapter = new PlanDetailDateAdapter(getActivity(), year, month, week, week==1, containsToday, dates);
		gridView.setAdapter(adapter);
		flipper.addView(gridView, index + 1);
        adapter.setSelectedPosition(selectedPosition);
		flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), resOutAnim));
		flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), resInAnim));
		// The new grid sits at index 1 behind the old one at 0; showPrevious from child 0 wraps to
		// the last child in both directions, and removeViewAt(0) then leaves the new grid as the
		// only view.
		flipper.showPrevious();
		flipper.removeViewAt(0);
	    // Overrides the position set above and tells the host the new date and title.
	    syncSelection();
	}
	
	private void syncSelection() {
		long first = Long.parseLong(SpecialCalendar.toTimestamp(adapter.getYear(0) + "-" + adapter.getMonth(0) + "-"+ adapter.getDay(0)));
		long bpStart = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(0).getMedicationDate()));
		long bpEnd = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(dates.size()-1).getMedicationDate()));
		// If the page's first cell lies inside the span, today is chosen when it is on the page,
		// else cell 0. Otherwise the first cell equal to a list entry wins; for example, when the
		// earliest date falls mid-week, the cells before it are skipped.
		if(bpStart <= first && bpEnd >= first) {
			String[] days = adapter.getDayNumbers();
			int position = -1;
			for(int i=0; i<days.length; i++) {
				// Compared by timestamp, so zero padding in today does not matter.
				// This value is fixed when the fragment is created.
				if(Long.parseLong(SpecialCalendar.toTimestamp(today)) == Long.parseLong(SpecialCalendar.toTimestamp(adapter.getYear(i)+"-"+adapter.getMonth(i)+"-"+days[i]))) {
					position = i;
					break;
				}
			}
			if(position == -1) {
				adapter.setSelectedPosition(0);
				onDateSelected(adapter.getYear(0) + "-" + adapter.getMonth(0) + "-" + adapter.getDay(0));
				String year = adapter.getYear(0) + "";
				String month = adapter.getMonth(0) + "";
				String text = String.format(getString(R.string.ding_plan_detail_date_title), year, month);
				updateTitle(text);
			} else {
				adapter.setSelectedPosition(position);
				onDateSelected(adapter.getYear(position) + "-" + adapter.getMonth(position) + "-" + adapter.getDay(position));
				String year = adapter.getYear(position) + "";
				String month = adapter.getMonth(position) + "";
				String text = String.format(getString(R.string.ding_plan_detail_date_title), year, month);
				updateTitle(text);
			}
			return;
		}
		int selectedPos = -1;
		for(int i =0; i<7; i++) {
			String year = adapter.getYear(i) + "";
			String month = adapter.getMonth(i) + "";
			String day = adapter.getDay(i) + "";
			long date = Long.parseLong(SpecialCalendar.toTimestamp(year+"-"+month+"-"+day));
			for(int j=0; j<dates.size(); j++) {
				long bpDate = Long.parseLong(SpecialCalendar.toTimestamp(dates.get(j).getMedicationDate()));
				if(date == bpDate) {
					selectedPos = i;
					break;
				}
			}
			if(selectedPos != -1) {
				break;
			}
		}
		adapter.setSelectedPosition(selectedPos);
		String date = adapter.getYear(selectedPos) + "-" + adapter.getMonth(selectedPos) + "-" + adapter.getDay(selectedPos);
		onDateSelected(date);
		selectedPosition = selectedPos;
		String year = adapter.getYear(selectedPos) + "";
		String month = adapter.getMonth(selectedPos) + "";
		String text = String.format(getString(R.string.ding_plan_detail_date_title), year, month);
		updateTitle(text);
	}
	
	/**
	 * 当中间部分翻页的时候需要对周数进行调整
	 */
	public void adjustWeekPosition() { // year,month,maxweeks,select week, 当前的周数
		// A partial last row is shown as week 1 of the next month. With 5 rows and the last day
		// not on weekday 7, week 5 becomes next month's week 1, and swiping back from there gives
		// week 0, which lands on that month's week 4 (maxWeeks-1). Year rolls at December and
		// January.
		if (week > maxWeeks) {
			if (month + 1 <= 12) {
				month = month + 1;
			} else {
				month = 1;
				year = year + 1;
			}
			week = 1;
			maxWeeks = countWeeks(year, month);
		} else if (week == maxWeeks) {
			if (daysInMonth(year,month) != 7) {
				if (month + 1 <= 12) {
					month = month + 1;
				} else {
					month = 1;
					year = year + 1;
				}
				week = 1;
				maxWeeks = countWeeks(year, month);
			}
		} else if (week < 1) {
			if (month - 1 >= 1) {
				month = month - 1;
			} else {
				month = 12;
				year = year - 1;
			}
			maxWeeks = countWeeks(year, month);
			week = daysInMonth(year, month) != 7 ? maxWeeks - 1 : maxWeeks;
		}
	}

	//--------------其他手势--------------//

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	PlanDetailActivity.MyTouchListener touchListener = new PlanDetailActivity.MyTouchListener() {
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// The host forwards raw touches here. Only an ACTION_UP with at most 50 px of vertical
			// travel and more than 50 px of horizontal travel is passed to onFling with the down position.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				upX = event.getX();
				upY = event.getY();
				// Vertical travel above 50 px either way cancels the swipe. onFling itself needs
				// more than 80 px, so horizontal moves of 51 to 80 px reach it but change nothing.
				if(downY-upY > 50 || upY-downY > 50) {
					return;
				} else if(downX-upX>50) {//像左滑动	
					// A synthetic down event at the recorded start lets onFling measure the
					// distance; both branches make the same call and onFling decides the
					// direction.
					onFling(MotionEvent.obtain(event.getDownTime(), event.getDownTime(), MotionEvent.ACTION_DOWN, downX, downY, 0), event, 0, 0);
				} else if(upX-downX>50) {//像右滑动	
					onFling(MotionEvent.obtain(event.getDownTime(), event.getDownTime(), MotionEvent.ACTION_DOWN, downX, downY, 0), event, 0, 0);
				}
			}
		}
	};

	/**
	 * downX and downY change only on ACTION_DOWN, so an ACTION_UP with no down measures from the
	 * previous gesture's start.
	 */
	float downX;
	float upX;
	float downY;
	float upY;
	
	/**
	 * All three notifications are dropped while no callback is set.
	 */
	private void updateTitle(String title) {
		if(dateCallback != null) {
			dateCallback.onTitleChanged(title);
		}
	}
	
	private void onDateSelected(String date) {
		if(dateCallback != null) {
			// The host's today button is refreshed only when a callback is set, and the cast
			// requires PlanDetailActivity.
			dateCallback.onDateChanged(date);
			((PlanDetailActivity)getActivity()).updateTodayButton();
		}
	}
	
	private void notifyDateCount(String date, int count) {
		if(dateCallback != null) {
			dateCallback.onDatesLoaded(date, count);
		}
	}
    //自定义一个接口实现类和Activity的交互
    public void setCallBack(callBackDate dateCallback){
        this.dateCallback =dateCallback;
    }

    /**
     * onDateChanged gets a year-month-day string, built from adapter values on taps and swipes, or
     * passed as given from the list or today on refresh and reset.
     */
    public interface callBackDate {
        void onTitleChanged(String date);
        void onDatesLoaded(String date, int dateCount);
		void onDateChanged(String date);
	}
}
