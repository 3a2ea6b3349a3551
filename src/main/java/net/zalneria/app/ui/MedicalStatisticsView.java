/*
 * Shows two tabs: a month calendar of medicine-taking statistics, and an order list of users that
 * includes the user's own entry. Calendar data is fetched per year-month, cached in
 * MedCalendarHelper.statistics and drawn by a ViewFlipper holding three grids (previous, current
 * and next month). Switching the begin or end toggle for the selected day sends stopMedicine. On
 * success it broadcasts the remind_fresh action, which CalendarDataChangedReceiver turns into a
 * forced reload of the statistics. Each server request made here runs on a new Thread and reports
 * to a Handler created on the main thread; msg.what carries a row count or a negative error code.
 */
package net.zalneria.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.CalendarGridViewAdapter;
import net.zalneria.app.adapter.ListViewOrderAdapter;
import net.zalneria.app.adapter.WeekdayArrayAdapter;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.TakeContinue;
import net.zalneria.app.bean.TakeOrder;
import net.zalneria.app.bean.TakeOrderList;
import net.zalneria.app.bean.TakeStatisticsList;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.MedCalendarHelper;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.CalendarGridView;
import net.zalneria.app.widget.LoadingDialogNoBg;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * onCreate must run initStatisticsView and initOrderListView before onResume replays a tab click,
 * because the click handlers use the views, grid adapters and lvOrdersHandler those methods
 * create.
 */
public class MedicalStatisticsView extends BaseActivity {
	private CalendarDataChangedReceiver dataChgReceiver;
	private static final String TAG = "MedicalStatisticsView";
	private static final int CAL_LAYOUT_ID = 0x37;
	private ImageButton backBtn;
	private TextView statistics_title, order_title;
	private LoadingDialogNoBg loading;
	private ProgressBar prgressBar1;
	private ToggleButton begin_toggle, end_toggle;
	private RelativeLayout mCalendarMainLayout;

	private CalendarGridView firstGridView, currentGridView, lastGridView; 
	private ImageButton  mPreMonthImg, mNextMonthImg;
	private WeekdayArrayAdapter weekdaysAdapter;
	private TextView mDayMessage;
	private CalendarGridViewAdapter firstGridAdapter, currentGridAdapter, lastGridAdapter;
	/**
	 * Only a successful reply sets this. While it is null, every opening of the statistics tab
	 * requests the day counts again.
	 */
	private TakeContinue takeContinue;
	/**
	 * Set when a statistics or day-count reply asks for re-login. Those two handlers then ignore
	 * every later reply, so their login dialog appears at most once.
	 */
	private boolean unlogin = false;
	/**
	 * Set by the receiver to force a reload. While it is set, the loader thread clears the
	 * statistics cache before storing, and the result handler resets it.
	 */
	private boolean refreshMedCalendarFlag = false;
	
	/**
	 * Anchors the shown month: its year and month give the cache key and the month of the middle
	 * grid.
	 */
	private Calendar calStartDate = Calendar.getInstance();
	/**
	 * The day picked in the calendar. The toggles send this day, and month navigation moves it to
	 * the first of the new month.
	 */
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();
	/**
	 * Zero-based month and year of the shown page, stepped by whole months in setPrevViewItem and
	 * setNextViewItem.
	 */
	private int mMonthViewCurrentMonth = 0;
	private int mMonthViewCurrentYear = 0;
	
	private int iFirstDayOfWeek = Calendar.MONDAY;
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private View.OnClickListener onTodayClickListener;
	private View.OnClickListener onPreMonthClickListener;
	private View.OnClickListener onNextMonthClickListener;
	
	private GridView weekTitleGrid;
	
	private ImageView my_user_portrait, green_cutline1, green_cutline2;
	private TextView my_number_txt, my_nickname_txt, tip_txt, my_praise_txt, continue_txt; 
	private LinearLayout my_order_lay;
	private PullToRefreshListView lvOrders;
	private RelativeLayout frame_orders_lay;
	private ListViewOrderAdapter lvOrderAdapter;
	/**
	 * Passed to lvOrderAdapter in its constructor. handleLvData changes this list in place, and
	 * the handler then calls notifyDataSetChanged.
	 */
	private List<TakeOrder> lvOrdersData = new ArrayList<TakeOrder>();
	private Handler lvOrdersHandler;
	private View lvOrders_footer;
	private TextView lvOrders_foot_more;
	private ProgressBar lvOrders_foot_progress;
	/**
	 * Count of rows received: replaced on a full load and increased when a page is appended.
	 */
	private int lvOrdersSumData;
	private Drawable drawableGrayFavor, drawableRedFavor;
	private BitmapManager bmpManager;
	/**
	 * 0 for statistics and 1 for orders. It is read from the intent extra (default 0) and reused
	 * by onResume to reopen the same tab.
	 */
	private int tabIndex = -1;
	ScrollView calendar_scroll_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_statistics);
		
		backBtn = (ImageButton)findViewById(R.id.frame_back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		tabIndex = getIntent().getIntExtra("tabIndex", 0);
		loading = new LoadingDialogNoBg(this);
		loading.hide();
		
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		statistics_title = (TextView)findViewById(R.id.statistics_title);
		// Selecting the statistics tab loads only what is missing, because loadStatisticsViewData
		// checks the cache, the refresh flag and takeContinue.
		statistics_title.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View view) {
				tabIndex = 0;
				statistics_title.setTextColor(Color.parseColor("#60B93D"));
				order_title.setTextColor(Color.parseColor("#808080"));
				green_cutline1.setVisibility(View.VISIBLE);
				green_cutline2.setVisibility(View.INVISIBLE);
				frame_orders_lay.setVisibility(View.INVISIBLE);
				calendar_scroll_view.setVisibility(View.VISIBLE);
				loadStatisticsViewData();
			}
		});
		order_title = (TextView)findViewById(R.id.order_title);
		order_title.setTextColor(Color.parseColor("#808080"));
		order_title.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				tabIndex = 1;
				statistics_title.setTextColor(Color.parseColor("#808080"));
				order_title.setTextColor(Color.parseColor("#60B93D"));
				green_cutline1.setVisibility(View.INVISIBLE);
				green_cutline2.setVisibility(View.VISIBLE);
				frame_orders_lay.setVisibility(View.VISIBLE);
				calendar_scroll_view.setVisibility(View.INVISIBLE);
				// Orders load once with action 1, which shows the loading dialog. Later loads come
				// from pulling or from scrolling to the footer.
				if (lvOrdersData.isEmpty()){
					loadLvOrdersData(0, 0, lvOrdersHandler, 1);
				}
			}			
		});
		
		green_cutline1 = (ImageView)findViewById(R.id.green_cutline1);
		green_cutline2 = (ImageView)findViewById(R.id.green_cutline2);
		green_cutline2.setVisibility(View.INVISIBLE);
		my_order_lay = (LinearLayout)findViewById(R.id.my_order_lay);
		my_order_lay.setVisibility(View.INVISIBLE);

		
		// Both inits must run before the receiver can fire, since the receiver's reload redraws
		// through the adapters built here.
		initStatisticsView();
		initOrderListView();
		
		dataChgReceiver = new CalendarDataChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.zalneria.app.action.remind_fresh");
		// Registered on mAppContext, so onDestroy must unregister from that same context.
		mAppContext.registerReceiver(dataChgReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays the tab click on every resume, so the active tab is restored and its data is
		// fetched if it is absent.
		if(tabIndex == 1) {
			order_title.callOnClick();
		} else {
			statistics_title.callOnClick();
		}
	}
	
	void initStatisticsView() {
		
		continue_txt = (TextView)findViewById(R.id.continue_txt);
		continue_txt.setText("");
		begin_toggle = (ToggleButton)findViewById(R.id.begin_toggle);
		begin_toggle.setOnCheckedChangeListener(checkedChangeListener);
		
		end_toggle = (ToggleButton)findViewById(R.id.end_toggle);
		end_toggle.setOnCheckedChangeListener(checkedChangeListener);
		
		calendar_scroll_view = (ScrollView)findViewById(R.id.calendar_scroll_view);
		weekTitleGrid = (GridView) findViewById(R.id.weekday_gridview);
		// The weekday header is built from MedCalendarHelper.getDaysOfWeek and is independent of
		// iFirstDayOfWeek.
		weekdaysAdapter = new WeekdayArrayAdapter(this, R.layout.weekday_cell, MedCalendarHelper.getDaysOfWeek(MedCalendarHelper.SUNDAY));
		weekTitleGrid.setAdapter(weekdaysAdapter);
		mDayMessage = (TextView) findViewById(R.id.calendar_month_year_textview);
		mCalendarMainLayout = (RelativeLayout) findViewById(R.id.calendar_main);
		mPreMonthImg = (ImageButton) findViewById(R.id.calendar_left_arrow);
		mNextMonthImg = (ImageButton) findViewById(R.id.calendar_right_arrow);

		slideLeftIn = AnimationUtils.loadAnimation(this,R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this,R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this,R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,R.anim.slide_right_out);

		
		onTodayClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				calStartDate = Calendar.getInstance();
				updateStartDateForMonth();
				generateContentView(mCalendarMainLayout);
			}
		};


		// The flipper first shows the previous-month grid. setPrevViewItem then moves
		// calStartDate, and CreateGirdView rebuilds all three grids around the new month.
		onPreMonthClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.showPrevious();
				setPrevViewItem();
				
				// The first seven characters of the date string are the year-month key of
				// MedCalendarHelper.statistics. The fetch replies through a Handler on this
				// thread, so its RefreshGirdView runs only after CreateGirdView below has built
				// the new adapters.
				String yearMonth = StringUtils.toDateString(calStartDate.getTime()).substring(0, 7);
				if (!MedCalendarHelper.statistics.containsKey(yearMonth))
					loadTakeStatisticsList(yearMonth, true);
				CreateGirdView();
			}
		};
		
		onNextMonthClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				viewFlipper.showNext();
				setNextViewItem();
				
				String yearMonth = StringUtils.toDateString(calStartDate.getTime()).substring(0, 7);
				if (!MedCalendarHelper.statistics.containsKey(yearMonth))
					loadTakeStatisticsList(yearMonth, true);
                
				CreateGirdView();
			}
		};
	    
	    mPreMonthImg.setOnClickListener(onPreMonthClickListener);
		mNextMonthImg.setOnClickListener(onNextMonthClickListener);
	    
		// updateStartDateForMonth records the month and year before generateContentView resets
		// calStartDate.
		updateStartDateForMonth();
		generateContentView(mCalendarMainLayout);

	}

	  /**
	   * Sets calStartDate to the first of its month, records that month and year, shows the title,
	   * then steps back to the first day of the week on or before it. With Monday first, a month
	   * starting on a Wednesday gives 4 - 2 = 2, so two days back. One starting on a Sunday gives
	   * 1 - 2 = -1, which becomes 6.
	   */
	  private void updateStartDateForMonth() {
	    calStartDate.set(Calendar.DATE, 1);
	    // Taken before the step back, which may land in the previous month.
	    mMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
	    mMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
	    
	    String s = calStartDate.get(Calendar.YEAR) + "年"
				+ StringUtils.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "月";
		mDayMessage.setText(s);
		
	    // update days for week
	    int iDay = 0;
	    
	    int iStartDay = iFirstDayOfWeek;
	    if (iStartDay == Calendar.MONDAY) {
	      iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
	      if (iDay < 0) {
	        iDay = 6;
	      }
	    }
	    if (iStartDay == Calendar.SUNDAY) {
	      iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	      if (iDay < 0) {
	        iDay = 6;
	      }
	    }
	    calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	  }
	  
	  /**
	   * The height allows six rows, each one seventh of the screen width, plus 48. For a width of
	   * 1080: 1080 / 7 = 154 in integer division, times 6 is 924, plus 48 is 972 pixels.
	   */
	  private void generateContentView(RelativeLayout mCalendar) {
			LinearLayout.LayoutParams params_lay = (LinearLayout.LayoutParams) mCalendar.getLayoutParams();
			params_lay.height = getWindowManager().getDefaultDisplay().getWidth() / 7 * 6 + 48;
			mCalendar.setLayoutParams(params_lay);
			
			// Each call creates a new flipper and adds it to the layout.
			viewFlipper = new ViewFlipper(this);
			// Resets calStartDate to the current time, with iFirstDayOfWeek as the first day of
			// the week. The month fields set by updateStartDateForMonth still name the same month.
			calStartDate = getCalendarStartDate();
			CreateGirdView();
			RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mCalendar.addView(viewFlipper, params_cal);
		}
	  
	  private Calendar getCalendarStartDate() {
			calToday.setTimeInMillis(System.currentTimeMillis());
			calToday.setFirstDayOfWeek(iFirstDayOfWeek);
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
			return calStartDate;
		}
	  
	  /**
	   * Builds new adapters for the previous, current and next month from separate copies of
	   * calStartDate, so shifting one copy by a month leaves the anchor unchanged.
	   */
	  private void CreateGirdView() {
			Calendar firstCalendar = Calendar.getInstance();
			Calendar currentCalendar = Calendar.getInstance();
			Calendar lastCalendar = Calendar.getInstance();
			firstCalendar.setTime(calStartDate.getTime());
			currentCalendar.setTime(calStartDate.getTime());
			lastCalendar.setTime(calStartDate.getTime());

			firstGridView = new CalendarGridView(this);
			firstCalendar.add(Calendar.MONTH, -1);
			firstGridAdapter = new CalendarGridViewAdapter(this, firstCalendar);
			firstGridView.setAdapter(firstGridAdapter);
			firstGridView.setOnItemClickListener(itemLister);

			currentGridView = new CalendarGridView(this);
			currentGridAdapter = new CalendarGridViewAdapter(this,
					currentCalendar);
			currentGridView.setAdapter(currentGridAdapter);
			currentGridView.setOnItemClickListener(itemLister);

			lastGridView = new CalendarGridView(this);
			lastCalendar.add(Calendar.MONTH, 1);
			lastGridAdapter = new CalendarGridViewAdapter(this, lastCalendar);
			lastGridView.setAdapter(lastGridAdapter);
			lastGridView.setOnItemClickListener(itemLister);

			// Old grids are removed first. The order current, next, previous lets showNext reach
			// next month and lets showPrevious wrap round to the previous month.
			if (viewFlipper.getChildCount() != 0) {
				viewFlipper.removeAllViews();
			}
			viewFlipper.addView(currentGridView);
			viewFlipper.addView(lastGridView);
			viewFlipper.addView(firstGridView);
			String s = calStartDate.get(Calendar.YEAR) + "年"
					+ StringUtils.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "月";
			mDayMessage.setText(s);
		}
	  
	  /**
	   * Reuses the adapters built by CreateGirdView and only resets their months, so it must not
	   * run before CreateGirdView. It is the redraw path once statistics arrive.
	   */
	  private void RefreshGirdView() {
		Calendar firstCalendar = Calendar.getInstance();
		Calendar currentCalendar = Calendar.getInstance();
		Calendar lastCalendar = Calendar.getInstance();
		firstCalendar.setTime(calStartDate.getTime());
		currentCalendar.setTime(calStartDate.getTime());
		lastCalendar.setTime(calStartDate.getTime());
		
		firstCalendar.add(Calendar.MONTH, -1);
		firstGridAdapter.refreshAdapter(firstCalendar);
		
		// Only the current month's adapter gets the selected day.
		currentGridAdapter.setSelectedDate(calSelected);
		currentGridAdapter.refreshAdapter(currentCalendar);
		
		lastCalendar.add(Calendar.MONTH, 1);
		lastGridAdapter.refreshAdapter(lastCalendar);

		String s = calStartDate.get(Calendar.YEAR) + "年"
				+ StringUtils.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "月";
		mDayMessage.setText(s);
	  }
	  
	  
		 /**
		  * Steps back one month. It keeps the month and year fields and calStartDate in step, and
		  * moves the selection to the first of the new month.
		  */
		 private void setPrevViewItem() {
		    mMonthViewCurrentMonth--; // Month is 0 based so decrement to go to prev month
		    // Month 0 steps to 11 of the year before.
		    if (mMonthViewCurrentMonth == -1) {
		      mMonthViewCurrentMonth = 11;
		      mMonthViewCurrentYear--;
		    }
		    // Setting day 1 keeps a day such as 31 from rolling into the month after a shorter
		    // one.
		    calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		    calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		    calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
		    calSelected.setTime(calStartDate.getTime());
		  }

		  private void setNextViewItem() {
		    mMonthViewCurrentMonth++;
		    // Month 11 steps to 0 of the following year.
		    if (mMonthViewCurrentMonth == 12) {
		      mMonthViewCurrentMonth = 0;
		      mMonthViewCurrentYear++;
		    }
		    calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		    calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		    calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
		    calSelected.setTime(calStartDate.getTime());
		  }
		  
		
		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only user presses go further. The setChecked calls in itemLister leave the
				// button unpressed and stop here, so they send no request.
				if (!buttonView.isPressed()) 
					return; 
				
				String type;
				// Type "0" is the begin toggle and "1" the end toggle, sent as the first argument
				// of stopMedicine.
				if (buttonView.getId() == R.id.begin_toggle){
					type = "0";
				}else if (buttonView.getId() == R.id.end_toggle){
					type = "1";
				}else
					return;

				// Created on the main thread, so replies run there: what 1 is success, 0 a failed
				// Result, and any other value an AppException.
				Handler mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 1){
							Result obj = (Result)msg.obj;
							// The action matches the one CalendarDataChangedReceiver is registered
							// for, and that receiver reloads the statistics so the calendar shows
							// the change.
							UIHelper.sendBroadCastTakeMedicine(MedicalStatisticsView.this, "net.zalneria.app.action.remind_fresh");
						}else{
							if(msg.what == 0){
								Result res = (Result)msg.obj;
								UIHelper.ToastMessage(buttonView.getContext(), res.getErrorMessage());
							}else{
								((AppException)msg.obj).makeToast(buttonView.getContext());
							}
							
							//不成功就恢复将toggleButton
							buttonView.setChecked(!isChecked);
						}	
					}
				};
				final String s = type;
				// Both values are made final so the background thread below can read them.
				final String day = StringUtils.toDateString(calSelected.getTime());
				new Thread(){
					public void run() {
						Message msg = new Message();
						try {
							// The day was read from calSelected when the button was pressed, so a
							// day picked in between is not the one sent.
							Result rs = mAppContext.stopMedicine(
									s,
									day,
									isChecked?"on":"off");
							
							if(rs.OK()){
								msg.what = 1;
								msg.obj = rs;
							}else{
								msg.what = 0;
								msg.obj = rs;
							}
							
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
						}
						mHandler.sendMessage(msg);
					}
				}.start();	
			}
		};
		
		private AdapterView.OnItemClickListener itemLister = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Each cell keeps its Date as the tag of tv_calendar. Cells whose tag is null are
				// ignored.
				TextView tv = (TextView) view.findViewById(R.id.tv_calendar);
				Date date = (Date) tv.getTag();
				if (date != null) {
					calSelected.setTime(date);
					currentGridAdapter.setSelectedDate(calSelected);
					currentGridAdapter.notifyDataSetChanged();
					
					final String currentDate = StringUtils.toDateString(date);
					// A flag equal to 1 means checked. These setChecked calls send nothing because
					// of the isPressed guard.
					begin_toggle.setChecked((MedCalendarHelper.getBeginStopFlag(currentDate) == 1));
					end_toggle.setChecked((MedCalendarHelper.getEndStopFlag(currentDate) == 1));
				}
			}
		};
		
		/**
		 * Fetches one month of statistics, stores it under yearMonth and redraws the grids.
		 * msg.what is the row count on success, -1 for an exception and -2 for a failed Result.
		 */
		private void loadTakeStatisticsList(final String yearMonth, boolean showLoadingDialog) {
			if (showLoadingDialog)
				loading.show();
			
			final Handler calDataHandler = new Handler(){
				public void handleMessage(Message msg) {
					if (loading.isShowing()) loading.hide();
					// After unlogin is set, replies are dropped, but the dialog is still hidden
					// above.
					if(!unlogin) {
						if (refreshMedCalendarFlag) refreshMedCalendarFlag = false;
						if(msg.what >= 0) {
							// Zero rows also counts as success and redraws.
							RefreshGirdView();
						}else if(msg.what == -1) {// 有异常
							((AppException)msg.obj).makeToast(MedicalStatisticsView.this);
						}else if(msg.what == -2) {// 请求出错
							Result rs = (Result)msg.obj;
							if(rs.isShouldReLogin()){
								unlogin = true;
								UIHelper.showShouldLoginDialog(MedicalStatisticsView.this,  rs.getErrorMessage());
							}else{
								UIHelper.ToastMessage(MedicalStatisticsView.this, rs.getErrorMessage());
							}
						}
					}
				}
			};
			
			new Thread(){
				public void run() {
					Message msg = calDataHandler.obtainMessage();
					try {
						TakeStatisticsList list = mAppContext.getTakeDetailStatistics(1, yearMonth);		
						Result rs = list.getValidate();
						if(rs.OK())  {
							//需要刷新时先清空已缓存的统计数据
							if (refreshMedCalendarFlag) MedCalendarHelper.clearStatisticsData();
							// When a refresh is pending, the cache is cleared through
							// MedCalendarHelper first, so months that are no longer cached are
							// fetched again when navigated to.
							MedCalendarHelper.putTakeStatisticsList(yearMonth, list.getTakeStatisticsList());
							msg.what = list.getTakeStatisticsList().size();
							msg.obj = list;
						}else{
							msg.what = -2;
							msg.obj = rs;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					calDataHandler.sendMessage(msg);
				}
			}.start();
		}
		
		/**
		 * Fetches the cumulative and continuous day counts for the logged-in user. what 1 is
		 * success, 0 a failed Result and -1 an AppException.
		 */
		private void loadContinueTakeInfo() {
			final Handler ctHandler = new Handler(){
				public void handleMessage(Message msg) {
					
					if(!unlogin) {
						if(msg.what == 1) {
							takeContinue = (TakeContinue)msg.obj;
							// Both counts are wrapped in font tags and rendered through
							// Html.fromHtml.
							String html = "累计服药" +
									"<font color= '#ffa44a' type='bold'>" + takeContinue.getCumulativeDays() + "</font>" +
									"天，连续服药" +
									"<font color= '#ffa44a' type='bold'>" + takeContinue.getContinuousDays() + "</font>" +
									"天";
							continue_txt.setText(Html.fromHtml(html));
						}else if(msg.what == -1) {// 有异常
							((AppException)msg.obj).makeToast(MedicalStatisticsView.this);
						}else if(msg.what == 0) {// 请求出错
							Result rs = (Result)msg.obj;
							if(rs.isShouldReLogin()){
								unlogin = true;
								UIHelper.showShouldLoginDialog(MedicalStatisticsView.this,  rs.getErrorMessage());
							}else{
								UIHelper.ToastMessage(MedicalStatisticsView.this, rs.getErrorMessage());
							}
						}
					}
				}
			};
			
			new Thread(){
				public void run() {
					Message msg = ctHandler.obtainMessage();
					try {
						TakeContinue tc = mAppContext.getContinueTakeInfo(mAppContext.getLoginUid());
						Result rs = tc.getValidate();
						if(rs.OK()) {
							msg.what = 1;
							msg.obj = tc;
						}else{
							msg.what = 0;
							msg.obj = rs;
						}
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					ctHandler.sendMessage(msg);
				}			
			}.start();
		}
		
		void loadStatisticsViewData() {
			String yearMonth = StringUtils.toDateString(calStartDate.getTime()).substring(0, 7);
			
			
			// A pending refresh forces the fetch even when this month is cached.
			if (!MedCalendarHelper.statistics.containsKey(yearMonth) || refreshMedCalendarFlag){
				loadTakeStatisticsList(yearMonth, true);
			}
			
			if (takeContinue == null){
				loadContinueTakeInfo();
			}
		}
		
		void initOrderListView(){
			frame_orders_lay = (RelativeLayout)findViewById(R.id.frame_orders_lay);
			my_order_lay = (LinearLayout)findViewById(R.id.my_order_lay);
			// The click reaches the layout itself, so the else branch reads the TakeOrder that
			// setMyOrderView stored on my_nickname_txt. The layout stays invisible until that
			// method runs.
			my_order_lay.setOnClickListener(new View.OnClickListener(){  //弹出我的分享列表
				@Override
				public void onClick(View view) {
					TakeOrder to = null;
					if (view.getId() == R.id.my_nickname_txt){
						to = (TakeOrder)view.getTag();
					}else{
						TextView tv = (TextView)view.findViewById(R.id.my_nickname_txt);
						to = (TakeOrder)tv.getTag();
					}
					if (to != null){
						UIHelper.showUserShareList(view.getContext(), to.getUserId(), to.getName());
					}
				}				
			});
			
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(),R.drawable.my_default_icon));
			drawableGrayFavor = getResources().getDrawable(R.drawable.gray_heart);
			drawableGrayFavor.setBounds(0, 0, drawableGrayFavor.getMinimumWidth(), drawableGrayFavor.getMinimumHeight());
			drawableRedFavor = getResources().getDrawable(R.drawable.red_heart);
			drawableRedFavor.setBounds(0, 0, drawableRedFavor.getMinimumWidth(), drawableRedFavor.getMinimumHeight());
			
			my_number_txt = (TextView)findViewById(R.id.my_number_txt);
			my_nickname_txt = (TextView)findViewById(R.id.my_nickname_txt);
			
			tip_txt = (TextView)findViewById(R.id.tip_txt);
			my_praise_txt = (TextView)findViewById(R.id.my_praise_txt);
			my_user_portrait = (ImageView)findViewById(R.id.my_user_portrait);
			lvOrderAdapter = new ListViewOrderAdapter(this, lvOrdersData, R.layout.order_listitem,
													  my_praise_txt, bmpManager, 
													  drawableGrayFavor, drawableRedFavor, prgressBar1);
			lvOrders_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
			lvOrders_footer.setBackgroundResource(R.color.white);
			lvOrders_footer.setClickable(false);
			
			lvOrders_foot_more = (TextView)lvOrders_footer.findViewById(R.id.listview_foot_more);
			lvOrders_foot_progress = (ProgressBar)lvOrders_footer.findViewById(R.id.listview_foot_progress);
			lvOrders_foot_more.setVisibility(View.INVISIBLE);
			lvOrders_foot_progress.setVisibility(View.INVISIBLE);
			
			lvOrders = (PullToRefreshListView)findViewById(R.id.frame_orders_listview);
			lvOrders.addFooterView(lvOrders_footer); 
			lvOrders.setAdapter(lvOrderAdapter);
			lvOrders.getHeadView().setVisibility(View.INVISIBLE); //不要顶部的刷新头
			
			lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 and the footer row are ignored. Other rows are resolved through
					// the TakeOrder tag on nickname_txt.
					if (position == 0 || view == lvOrders_footer) return;	
					
					TakeOrder to = null;
					if (view.getId() == R.id.nickname_txt){
						to = (TakeOrder)view.getTag();
					}else{
						TextView tv = (TextView)view.findViewById(R.id.nickname_txt);
						to = (TakeOrder)tv.getTag();
					}
					if (to != null){
						UIHelper.showUserShareList(view.getContext(), to.getUserId(), to.getName());
					}
				}	
			});
			
			lvOrders.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// Forwarded so the pull-to-refresh list still tracks the scroll state.
					lvOrders.onScrollStateChanged(view, scrollState); 
					if(lvOrdersData.isEmpty()) return;
					
					boolean scrollEnd = false;
					// Any exception while locating the footer counts as not being at the end.
					try {
						if(view.getPositionForView(lvOrders_footer) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}
					
					// Tag 1 means another page may be asked for. Setting 2 before loading stops
					// repeated loads while the scroll continues.
					int lvDataState = StringUtils.toInt(lvOrders.getTag());
					if(scrollEnd && lvDataState == 1) {
						lvOrders.setTag(2);
						loadLvOrdersData(0, 0, lvOrdersHandler, 3);
					}
				}				
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					lvOrders.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			});
			
			lvOrders.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {			
				public void onRefresh() {
					loadLvOrdersData(0, 0, lvOrdersHandler, 2);
				}
			});
			
			// The page size passed here decides the footer state in the handler.
			lvOrdersHandler = this.getLvHandler(lvOrders, lvOrderAdapter, lvOrders_foot_more, lvOrders_foot_progress, AppContext.PAGE_SIZE);
		}
		
		/**
		 * Fills the header row with the user's own entry. The entry is stored as the tag on the
		 * name and praise views for their click listeners.
		 */
		private void setMyOrderView(TakeOrder to){
			my_number_txt.setText("" + to.getNumber());
			my_nickname_txt.setText(to.getName());
			my_nickname_txt.setTag(to);
			tip_txt.setText(to.getTip());
			my_praise_txt.setText("" + to.getPraise());
			my_praise_txt.setTag(to);
			
			//如果已经赞了
			if (to.getHasPraised() == 1){
				// The red heart marks an entry already praised, and the grey one an entry not yet
				// praised.
				my_praise_txt.setCompoundDrawables(null, null, null, drawableRedFavor);
			}else{
				my_praise_txt.setCompoundDrawables(null, null, null, drawableGrayFavor);
			}
			
			my_praise_txt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TakeOrder to = (TakeOrder)v.getTag();
					// Praise goes through the adapter only when the entry is not yet praised.
					// userPraise gets the view so it can update the count.
					if (to.getHasPraised() == 0){
						lvOrderAdapter.userPraise((TextView)v, to);
					}
				}			
			});
			
			// An empty image path shows the default icon. Otherwise the portrait is loaded as a
			// circle bitmap.
			if (StringUtils.isEmpty(to.getImg())) {
				my_user_portrait.setImageResource(R.drawable.my_default_icon);
			}else{
				bmpManager.loadCircleBitmap(to.getImg(), my_user_portrait);
			}
			my_order_lay.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Action 1 is the first load (with the dialog), 2 a pull refresh and 3 a next page. The
		 * reply carries the action in arg2 and object type 2 in arg1.
		 */
		private void loadLvOrdersData(final int minId, final int maxId, final Handler handler, final int action) {
			if(action == 1)
				loading.show();
			new Thread() {
				public void run() {
					Message msg = new Message();
					// Refresh and next-page requests reach no server. A -3 message goes straight
					// to the handler, which skips every data branch and only updates the footer
					// and refresh state. The tag set to 2 by the scroll listener stays in place.
					if (action == 2 || action == 3){
						msg.what = -3;
						msg.arg1 = 14;
						msg.arg2 = action;
						handler.sendMessage(msg);
					    return;
					}
										
					 try {
						 TakeOrderList list = mAppContext.getTakeOrderStatisticsList(minId, maxId, action,true);
						 Result rs = list.getValidate();
				         if (rs.OK()){		
				        	 // what holds the row count, so the handler can compare it with the
				        	 // page size.
				        	 msg.what = list.getTakeOrderList().size();
				        	 msg.obj = list;
				          }else{
				        	 msg.what = -2;
				        	 msg.obj = rs;
				          }
				      } catch (AppException e) {
				          e.printStackTrace();
				          msg.what = -1;
				          msg.obj = e;
				      }
					
					msg.arg1 = 2;
					msg.arg2 = action;
					handler.sendMessage(msg);
				}
			}.start();
		}
		
		private Handler getLvHandler(final PullToRefreshListView lv, final BaseAdapter adapter,
									 final TextView more, final ProgressBar progress, final int pageSize){
			return new Handler(){
				public void handleMessage(Message msg) {
					// Only action 1 showed the dialog, so only its reply hides it.
					if(msg.arg2 == 1)
						loading.hide();
					
					if(msg.what >= 0){
						handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
						
						// Fewer rows than a page means nothing more to load (tag 3). Exactly a
						// page means more may follow (tag 1), which re-arms the scroll trigger.
						// With a page size of 20, 12 rows give tag 3 and 20 rows give tag 1.
						if(msg.what < pageSize) {
							lv.setTag(3);
							adapter.notifyDataSetChanged();
							more.setText(R.string.load_full);
						} else if(msg.what == pageSize) {
							lv.setTag(1);
							adapter.notifyDataSetChanged();
							more.setText(R.string.load_more);
						}
						
						// Every successful reply also refreshes the user's own row.
						setMyOrderView(((TakeOrderList)msg.obj).getMyOrder());
						
					} else if(msg.what == -1) {
						// has exception
						lv.setTag(1);
						// Tag 1 lets a later scroll to the footer retry.
						more.setText(R.string.load_error);		
						((AppException)msg.obj).makeToast(MedicalStatisticsView.this);
					} else if(msg.what == -2) {
						Result rs = (Result)msg.obj;        
						if(rs.isShouldReLogin()){
							UIHelper.showShouldLoginDialog(MedicalStatisticsView.this, rs.getErrorMessage());
							// A re-login reply returns here, skipping the footer and refresh
							// updates below.
							return;
						}else{
							UIHelper.ToastMessage(MedicalStatisticsView.this, rs.getErrorMessage());
						}
					}
					// An empty list gets tag 4 and a blank footer, whichever branch ran above.
					if(adapter.getCount() == 0) {
						lv.setTag(4);
						more.setText("");
					}
					
					progress.setVisibility(ProgressBar.GONE);
					// A pull refresh ends with a label that includes the current time. arg2 4 ends
					// without the label.
					if(msg.arg2 == 2) {
						lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString()); 
						lv.setSelection(0);
					}else if(msg.arg2 == 4) {
						lv.onRefreshComplete();
						lv.setSelection(0);				
					}
				}
			};		
		}

		/**
		 * Merges a reply into lvOrdersData by action: 1, 2 and 4 replace the list, and 3 appends
		 * to it. Only object type 2 changes data.
		 */
		private void handleLvData(int what, Object obj, int objtype, int actiontype) {
			switch(actiontype){
				case 1:				
				case 2:
				case 4:	
					int newdata = 0;					
					switch(objtype){
						case 2:
							TakeOrderList orderlist = (TakeOrderList)obj;
							lvOrdersSumData = what;
							// For a refresh, newdata counts incoming entries whose user id is not
							// yet listed. For example, 5 incoming with 2 already present gives 3.
							if(actiontype == 2){
								if(lvOrdersData.size() > 0) {
									for(TakeOrder order1 : orderlist.getTakeOrderList()) {
										boolean b = false;
										for(TakeOrder order2 : lvOrdersData) {
											if(order1.getUserId().equals(order2.getUserId())){
												b = true;
												break;
											}
										}
										if(!b) newdata ++;
									}
								}else{
									newdata = what;
								}							
							}
							lvOrdersData.clear();//先清除原有数据					
							lvOrdersData.addAll(orderlist.getTakeOrderList());
							break;
					}
					//刷新后弹出新数据提示
					if (actiontype == 2 && newdata <= 0) {
						NewDataToast.makeText(this, getString(R.string.new_data_toast_message,newdata), mAppContext.isAppSound()).show();
					}
					break;
				case 3:
					switch(objtype){
						case 2:
							TakeOrderList orderlist = (TakeOrderList)obj;
							// An incoming entry is skipped when its user id is already listed,
							// including ids added earlier from the same page.
							lvOrdersSumData += what;
							if(lvOrdersData.size() > 0){
								for(TakeOrder order1 : orderlist.getTakeOrderList()) {
									boolean b = false;
									for(TakeOrder order2 : lvOrdersData) {
										if(order1.getUserId().equals(order2.getUserId())){
											b = true;
											break;
										}
									}
									if(!b) lvOrdersData.add(order1);
								}
							}else{
								lvOrdersData.addAll(orderlist.getTakeOrderList());
							}
							break;
					}
			}
		}
		
		public class CalendarDataChangedReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("net.zalneria.app.action.remind_fresh")) {
					// The flag is set just before, so the condition below always holds. The month
					// of calSelected is therefore always reloaded, with the dialog, after the
					// cache is cleared.
					refreshMedCalendarFlag = true;
					String yearMonth = StringUtils.toDateString(calSelected.getTime()).substring(0, 7);
					if (!MedCalendarHelper.statistics.containsKey(yearMonth) || refreshMedCalendarFlag)
						loadTakeStatisticsList(yearMonth, true);
					
				}
			}
		}
		
		@Override
		protected void onDestroy() {
			Log.i(TAG, "destroy begin");
			// Unregisters from mAppContext, the same context used for registering in onCreate. The
			// dialog is dismissed before the activity ends.
			if (dataChgReceiver != null)
				mAppContext.unregisterReceiver(dataChgReceiver);
			loading.dismiss();
			super.onDestroy();
		}
}
