/*
 * Screen for creating a new pill-box alarm or editing an existing one. It offers hour/minute/AM-PM
 * wheels, a repeat-mode slider, a device picker, smart and intense mode switches, and a list of
 * pill rows, each with a name (with drug autocomplete), a count and a photo. getIntentBundle loads
 * or builds the working BoxAlarm, initView binds views and sets up the wheels, and initData reads
 * both of those to fill the screen. Each time, mode or device change calls checkValidTime, which
 * writes the wheel time into the alarm, asks the alarm manager whether it conflicts, and enables
 * or disables the save button. Saving copies the adapter's pill list into the alarm, appends or
 * updates it through MemoBoxAlarmManager, posts change events, and closes through onBackPressed,
 * which reports the collected analytics attributes.
 */
package com.jalrafen.sdk.ui.feature.alarm;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AlarmChangeEvent;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.GlobalStaticData;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxAlarmManager;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.DrugEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmDataUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.feature.alarm.custom.AlarmCustomActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.widget.AlarmGuideView;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DeviceComparator;
import com.jalrafen.sdk.ui.widget.FilteredArrayAdapter;
import com.jalrafen.sdk.ui.widget.InnerLayout;
import com.jalrafen.sdk.ui.widget.LinearLayoutForListView;
import com.jalrafen.sdk.ui.widget.PopupDeviceSelect2;
import com.jalrafen.sdk.ui.widget.PopupNumSelect;
import com.jalrafen.sdk.ui.widget.PopupPillSelect;
import com.jalrafen.sdk.ui.widget.ScaleHeightRelativeLayout;
import com.jalrafen.sdk.ui.widget.SlideSelector;
import com.jalrafen.sdk.ui.widget.SlideSwitch;
import com.jalrafen.sdk.ui.widget.SmartModeDialog;
import com.jalrafen.sdk.ui.widget.pickerview.lib.ArrayWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.NumericWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.common.app.IntentBuilder;
import com.jalrafen.sdk.utils.common.widget.SoftInputHelper;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.ImageLoaderUtils;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.ObjectChangeUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view registered with setOnClickListener(this) is handled in onDebounceClick, which tells
 * them apart by view id.
 */
public class AlarmAddActivity extends BaseActivity {
	private static final String TAG = AlarmAddActivity.class.getSimpleName();

	/**
	 * The alarm being edited. In edit mode it is the clone() result of the manager's alarm; only
	 * save hands it back to the manager through updateBoxAlarm.
	 */
	private BoxAlarm mAlarmSetting;
	private DisplayImageOptions mOptions;

	private ViewGroup mRootView;
	private LinearLayoutForListView mListView;

	private TextView mOnce2EveryDayTextView;
	private TextView mEveryday2CustomTextView;
	private TextView mSelectFromHistory;
	PopupPillSelect mPopupPill;

	private ImageLoader mImageloader;
	private MyAdapter mAdapter;
	private TextView mAddAnother;
	private TextView mDeviceName;
	private MemoBoxAlarmManager mMemoBoxAlarmManager;
	private TextView delete_alarm_btn;
	private AlarmGuideView mAlarmGuideView;
	private EditText mCurrEditText;
	/**
	 * mpwCurrentIndex records which row opened the count popup, so numSelectedListener knows which
	 * entity to update.
	 */
	PopupNumSelect mPopupNumSelect;
	PopupDeviceSelect2 mPopupDeviceSelect;
	List<MemoBoxDeviceEntity> deviceList;
	MemoBoxDeviceEntity mSelectedDevice;
	int mpwCurrentIndex;
	private ArrayList<String> options1Items = new ArrayList<>();

	ViewGroup mGhostPillSelectLayout;
	/**
	 * Keeps the medicine-name analytics event to one report per activity instance.
	 */
	boolean mIsInputPillName;
	private SlideSelector mFrequnceSwitch;
	ScrollView mScrollLayout;
	ViewGroup mDeviceLayout;
	SlideSwitch mSmartMode;
	ViewGroup mSmartModeLayout;
	ViewGroup mTimeConflict;

	/**
	 * mStatus chooses between appendBoxAlarm and updateBoxAlarm on save, decides how initData
	 * picks the device, and sets the AlarmChangeEvent code.
	 */
	private final int STATUS_ADD_ALARM = 0;
	private final int STATUS_EDIT_ALARM = 1;
	private int mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset here so that the first finished wheel scroll restyles the save button exactly
		// once.
		hasTimeScrollChange = false;
		mObjectChangeUtils = new ObjectChangeUtils(mAlarmSetting);
	}

	@Override
	protected void setContentViewCreate() {
		setContentView(SDKSetting.IS_MEMO_APP ? R.layout.activity_add_alarm : R.layout.sdk_activity_add_alarm);
	}

	@Override
	protected boolean getIntentBundle() {
		deviceList = BaseApplication.mQQCore.mMemoBoxDeviceManager
				.getAllDevices();
		mMemoBoxAlarmManager = BaseApplication.mQQCore.mMemoBoxAlarmManager;
		mImageloader = ImageLoader.getInstance();
		mOptions = ImageLoaderUtils
				.getDisplayImageOptions(LanguageUtils.isZH() ? R.drawable.alarm_extra_info_ch
						: R.drawable.alarm_extra_info_en);

		// A missing extra also reads as 0, so the screen then builds a new alarm rather than
		// loading one.
		int alarm_id = this.getIntent().getIntExtra("alarm_id", 0);
		if (alarm_id == 0) {
			initNewAlarmEntity();
		} else {
			BoxAlarm boxAlarmClone = mMemoBoxAlarmManager
					.getBoxAlarm(alarm_id);
			// No stored alarm exists for the id; false tells the BaseActivity caller that the
			// intent could not be used.
			if (boxAlarmClone == null) {
				return false;
			}
			mAlarmSetting = boxAlarmClone.clone();
			mStatus = STATUS_EDIT_ALARM;
			// The "Entry" attribute is 2 for edit and 1 for add; it waits in the attributes map
			// until onBackPressed sends it.
			attributes.put("Entry", 2);
			setCenterTitle(R.string.edit_alarm);
		}

		mEnterTime = System.currentTimeMillis();
		return true;
	}

	long mEnterTime;

	@Override
	protected void setToolbarView() {
		setTitleText(RIGHT, R.string.add_alarm_save, 0);
		setLeftTitle(R.string.back);
	}

	/**
	 * Builds an every-day alarm holding one default pill row. If an exception is caught, it is
	 * only printed, and mAlarmSetting may be left partly set up.
	 */
	private void initNewAlarmEntity() {
		try {
			mAlarmSetting = new BoxAlarm();
			BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
			alarmEntity.initEveryDayAlarm(null);
			List<BoxAlarmDescEntity> dataset = new ArrayList<BoxAlarmDescEntity>();
			dataset.add(defaultAlarmDescItem());
			mAlarmSetting.setAlarm(alarmEntity);
			mAlarmSetting.setAlarmDescList(dataset);
			mStatus = STATUS_ADD_ALARM;
			attributes.put("Entry", 1);
			setCenterTitle(R.string.add_alarm_title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initView() {
		mRootView = (ViewGroup) findViewById(R.id.set_alarm_root_view);
		mAdapter = new MyAdapter();
		mListView = (LinearLayoutForListView) findViewById(R.id.edit_alarm_listview);
		mOnce2EveryDayTextView = (TextView) findViewById(R.id.set_alarm_once_everyday);
		mEveryday2CustomTextView = (TextView) findViewById(R.id.set_alarm_everyday_costom);
		mOnce2EveryDayTextView.setOnClickListener(this);
		mEveryday2CustomTextView.setOnClickListener(this);
		mFrequnceSwitch = (SlideSelector) findViewById(R.id.frenquence_switch);
		mAddAnother = (TextView) findViewById(R.id.set_pills_add_another);
		mSelectFromHistory = (TextView) findViewById(R.id.set_alarm_select_history);
		mDeviceName = (TextView) findViewById(R.id.device_name);
		mGhostPillSelectLayout = (ViewGroup) findViewById(R.id.ghost_select_pill_layout);
		mScrollLayout = (ScrollView) findViewById(R.id.scroll_layout);
		mDeviceLayout = (ViewGroup) findViewById(R.id.device_layout);
		mSmartMode = (SlideSwitch) findViewById(R.id.smart_mode_switch);
		mSmartModeLayout = (ViewGroup) findViewById(R.id.smart_layout);
		mSupperLongLayout = findViewById(R.id.activity_add_alarm__superlong_layout);
		mSupperLongSwitch = (SlideSwitch) findViewById(R.id.activity_add_alarm__superlong_alarm_switch);
		mTimeConflict = (ViewGroup) findViewById(R.id.time_conflict_warnning);
		mTimeSelectLayout = (InnerLayout) findViewById(R.id.time_select_layout);
		mAlarmTipImage = (ImageView) findViewById(R.id.set_alarm_indictor_img);
		mPopupPill = new PopupPillSelect(this);
		mPopupNumSelect = new PopupNumSelect(this, numSelectedListener);
		mPopupDeviceSelect = new PopupDeviceSelect2(this, deviceList,
				deviceSelectedListener);

		// The delete button is looked up only in the non-memo layout; elsewhere delete_alarm_btn
		// stays null, which is why initData checks it before use.
		if (!SDKSetting.IS_MEMO_APP) {
			delete_alarm_btn = (TextView) findViewById(R.id.delete_alarm_btn);
			delete_alarm_btn.setOnClickListener(this);
		}

		mDeviceName.setOnClickListener(this);
		mSelectFromHistory.setOnClickListener(this);
		mAddAnother.setOnClickListener(this);
		activity_add_alarm__assist = findViewById(R.id.activity_add_alarm__assist);

		// 判断是否显示/隐藏键盘
		mRootView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if ((mRootView
										.getRootView()
										.getHeight() - mRootView
										.getHeight()) > 100) {
									// 说明键盘是弹出状态
								}
							}
						});

		// Runs last so the wheels exist before initData sets their current items.
		initTimeSelectView();
	}

	List<BoxAlarmDescHistoryEntity> mHistory = new ArrayList<BoxAlarmDescHistoryEntity>();

	@Override
	protected void initData() {
		// Sorts in place. PopupDeviceSelect2 was given this same list reference in initView, and
		// the positions it reports are used to index deviceList directly.
		Collections.sort(deviceList, new DeviceComparator());
		AnaliticsEvents.isAlarmAddActivity = true;
		// Any touch on the root clears focus and hides the keyboard. Returning false lets the
		// touch still reach other handlers.
		mRootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mRootView.requestFocus();
				closeInputMethod();
				return false;
			}
		});
		mGhostPillSelectLayout.setVisibility(View.GONE);
		// The device row is shown only when there is more than one device to choose from.
		mDeviceLayout.setVisibility(deviceList.size() > 1 ? View.VISIBLE
				: View.GONE);
		// An open slider means a custom repeat; closed means every day.
		mFrequnceSwitch.setState(!mAlarmSetting.getAlarm().isRepeatEveryday());
		updateRepetModeTextColor();
		mFrequnceSwitch.setSlideListener(new SliderListener());
		mAlarmTipImage.setOnClickListener(this);
		mListView.setAdapter(mAdapter);
		mAdapter.update(mAlarmSetting.getAlarmDescList());

		switch (mStatus) {
		case STATUS_ADD_ALARM:
			if (delete_alarm_btn != null) {
				delete_alarm_btn.setVisibility(View.GONE);
			}
			// A new alarm takes the box currently selected in the device manager and stores its id
			// on the alarm, then asks the manager for a first valid time for that box.
			mSelectedDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager
					.getSelectedBox();
			if (mSelectedDevice != null
					&& mSelectedDevice.getDeviceId() != null) {
				mAlarmSetting.getAlarm().setDeviceId(
						mSelectedDevice.getDeviceId());
			}
			BaseApplication.mQQCore.mMemoBoxAlarmManager
					.getFirstValidAlarmTime(mSelectedDevice, mAlarmSetting);
			break;
		case STATUS_EDIT_ALARM:
			// An edited alarm keeps the device it was stored with.
			String deviceId = mAlarmSetting.getAlarm().getDeviceId();
			mSelectedDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager
					.getDevice(deviceId);
			break;
		}
		// Refreshed before initTimeSelectData reads getBaseAlarmTimeByToday to place the wheels.
		mAlarmSetting.getAlarm().refreshNextAlarmTime();

		initTimeSelectData();
		// From here on mSelectedDevice is dereferenced without a null check, so both branches
		// above must have found a device.
		mDeviceName.setText(mSelectedDevice
				.getAlarmDeviceName(AlarmAddActivity.this));
		mPopupPill.setAnimListener(mPillSelectListener);
		mHistory = BaseApplication.mQQCore.mMemoBoxAlarmManager
				.getAlarmDescHistroyEntity();
		// The history button is hidden when there are no stored pill descriptions; otherwise the
		// popup gets them as its data.
		if (mHistory.size() == 0) {
			mSelectFromHistory.setVisibility(View.GONE);
		} else {
			mSelectFromHistory.setVisibility(View.VISIBLE);
			mPopupPill.setData(mHistory);
		}
		// The smart row appears only for a real box (not the app virtual box) that supports smart
		// mode, and only while the alarm is not in intense mode. The two switches hide each
		// other's rows.
		mSmartModeLayout
				.setVisibility((!mSelectedDevice.isAppVirtualBox()
						&& mSelectedDevice.isSmartMode() && !mAlarmSetting
						.getAlarm().isAlarmModeBoxIntense()) ? View.VISIBLE
						: View.GONE);
		mSmartMode.setState(mAlarmSetting.getAlarm().isAlarmModeBoxSmart());
		mSmartMode.setSlideListener(new SlideSwitch.SlideListener() {

			@Override
			public void open() {
				// The mode is part of mAlarmSetting as passed to checkAlarmTimeValid, so every
				// mode change re-runs the conflict check.
				mAlarmSetting.getAlarm().enableSmartMode();
				checkValidTime();
				// 智能模式
				AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SMART);
				mSupperLongLayout.setVisibility(View.GONE);

				showSmartModeDialog();
			}

			@Override
			public void close() {
				// On the app virtual box the alarm's smart flag is left as it is; only the
				// validity check and the intense row are updated.
				if (!mSelectedDevice.isAppVirtualBox()) {
					mAlarmSetting.getAlarm().disableSmartMode();
				}
				checkValidTime();
				mSupperLongLayout
						.setVisibility(mSelectedDevice.isAppVirtualBox() ? View.GONE
								: View.VISIBLE);
			}
		});

		// The intense row is hidden for the virtual box, or when the alarm is smart and not
		// intense.
		mSupperLongLayout
				.setVisibility(mSelectedDevice.isAppVirtualBox()
						|| (!mAlarmSetting.getAlarm().isAlarmModeBoxIntense() && mAlarmSetting
								.getAlarm().isAlarmModeBoxSmart()) ? View.GONE
						: View.VISIBLE);
		mSupperLongSwitch.setState(mAlarmSetting.getAlarm()
				.isAlarmModeBoxIntense());
		mSupperLongSwitch.setSlideListener(new SlideSwitch.SlideListener() {

			@Override
			public void open() {
				mAlarmSetting.getAlarm().enableIntenseMode();
				checkValidTime();
				// 超长模式
				AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_INTENSE);
				mSmartModeLayout.setVisibility(View.GONE);
			}

			@Override
			public void close() {
				// Same rule as the smart switch: on the virtual box the intense flag is left
				// untouched when the switch closes.
				if (!mSelectedDevice.isAppVirtualBox()) {
					mAlarmSetting.getAlarm().disableIntenseMode();
				}
				checkValidTime();
				mSmartModeLayout
						.setVisibility((!mSelectedDevice.isAppVirtualBox()
								&& mSelectedDevice.isSmartMode()) ? View.VISIBLE
								: View.GONE);
			}
		});
	}

	/**
	 * Shows the dialog only while the stored flag is false, then saves true right after adding it,
	 * so later opens skip it. Closing it removes it from the base content view.
	 */
	private void showSmartModeDialog() {
		if (!PreferencesUtils.isFirstSmartModeShow()) {
			final SmartModeDialog smartModeDialog = new SmartModeDialog(this);
			smartModeDialog.setOnCloseListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getBaseContentView().removeView(smartModeDialog);
				}
			});
			getBaseContentView().addView(smartModeDialog);
			PreferencesUtils.saveFirstSmartModeShow(true);
		}
	}

	/**
	 * In 24-hour mode the hour wheel holds 0..23 and the AM/PM wheel is hidden. In 12-hour mode it
	 * holds 1..12, so the item index is the hour minus one, and the zone wheel uses index 0 for AM
	 * and 1 for PM. Hour and minute wheels wrap around.
	 */
	private void initTimeSelectView() {
		mHour = (WheelView) findViewById(R.id.hour);
		mMinute = (WheelView) findViewById(R.id.minute);
		mZone = (WheelView) findViewById(R.id.zone);

		mHour.setCyclic(true);
		mMinute.setCyclic(true);
		mMinute.setAdapter(new NumericWheelAdapter(0, 59));
		if (DateFormat.is24HourFormat(this)) {
			mHour.setAdapter(new NumericWheelAdapter(0, 23));
			mZone.setVisibility(View.GONE);
		} else {
			mZone.setVisibility(View.VISIBLE);
			mHour.setAdapter(new NumericWheelAdapter(1, 12));
		}

		mHour.setVisibleItems(5);
		mMinute.setVisibleItems(5);
		mZone.setVisibleItems(5);

		ArrayList<String> zoneList = new ArrayList<String>();
		zoneList.add("AM");
		zoneList.add("PM");
		mZone.setAdapter(new ArrayWheelAdapter<String>(zoneList, 5));

		// All three wheels share one text size, converted by ScreenUtils.getSpValue from an
		// integer resource.
		int textSize = ScreenUtils.getSpValue(this, getResources().getInteger(
				R.integer.font_size_large_num));
		mHour.TEXT_SIZE = textSize;
		mMinute.TEXT_SIZE = textSize;
		mZone.TEXT_SIZE = textSize;
		mHour.addScrollingListener(wheelScrollListener);
		mMinute.addScrollingListener(wheelScrollListener);
		mZone.addScrollingListener(wheelScrollListener);

		// These are the valid-state colours; refreshValidState later swaps the value colour to red
		// when the time conflicts.
		int validValueColor = getResources().getColor(R.color.basic_black);
		int validItemsColor = getResources().getColor(R.color.basic_gray);
		mHour.setValueTextColor(validValueColor);
		mHour.setItemsTextColor(validItemsColor);
		mMinute.setValueTextColor(validValueColor);
		mMinute.setItemsTextColor(validItemsColor);
		mZone.setValueTextColor(validValueColor);
		mZone.setItemsTextColor(validItemsColor);
	}

	/**
	 * Places the wheels on the alarm's base time in epoch seconds, with 0 meaning "now". In
	 * 12-hour mode Calendar.HOUR is 0 for twelve o'clock, so it is mapped to 12 and index 11. For
	 * example, HOUR 3 gives index 2.
	 */
	private void initTimeSelectData() {
		Date date = null;
		if (mAlarmSetting.getAlarm().getBaseAlarmTimeByToday() == 0) {
			date = new Date();
		} else {
			date = new Date(mAlarmSetting.getAlarm().getBaseAlarmTimeByToday() * 1000L);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		mZone.setCurrentItem(calendar.get(Calendar.AM_PM) == Calendar.PM ? 1 : 0);
		if (DateFormat.is24HourFormat(this)) {
			mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		} else {
			int hourIndex = calendar.get(Calendar.HOUR);
			if (hourIndex == 0) hourIndex = 12;
			mHour.setCurrentItem(hourIndex - 1);
		}

		mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));

		// Add mode runs the full check, which also writes the wheel time back into the alarm. Edit
		// mode only marks the loaded time as valid without asking the manager.
		if (mStatus != STATUS_EDIT_ALARM) {
			checkValidTime();
		} else {
			refreshValidState(true);
		}
	}

	/**
	 * Turns the wheels into seconds after local midnight. In 12-hour mode index 11 (hour 12)
	 * counts as 0 hours and PM adds 12 hours. So 12:30 AM is 1800, 12:30 PM is 45000, and index 2
	 * with minute 15 at PM is 3*3600+900+43200 = 55800.
	 */
	private boolean checkValidTime() {
		int hourIndex = mHour.getCurrentItem();
		int minuteIndex = mMinute.getCurrentItem();
		int zoneIndex = mZone.getCurrentItem();
		int time = 0;

		if (DateFormat.is24HourFormat(this)) {
			time = hourIndex * 3600 + minuteIndex * 60;
		} else {
			if (hourIndex == 11) {
				time = minuteIndex * 60;
			} else {
				time = (hourIndex + 1) * 3600 + minuteIndex * 60;
			}

			if (zoneIndex == 1) {
				time += 12 * 3600;
			}
		}

		Date current = new Date();
		// The deprecated year/month/day constructor gives today's local midnight. Its epoch
		// seconds plus the offset give the alarm time for today.
		Date date = new Date(current.getYear(), current.getMonth(), current.getDate());
		int totalTime = (int) (date.getTime() / 1000 + time);
		// Subtracting totalTime % 60 rounds down to a whole minute. The manager returns 0 for a
		// valid time; any other value counts as a conflict.
		mAlarmSetting.getAlarm().initBaseTimeSame(totalTime - totalTime % 60);
		int result = BaseApplication.mQQCore.mMemoBoxAlarmManager.checkAlarmTimeValid(mSelectedDevice.getDeviceId(), mAlarmSetting);
		refreshValidState(result == 0);
		return result == 0;
	}

	/**
	 * Stores the flag that onLeftButtonClicked reads. A valid time hides the conflict warning,
	 * enables save and shows black wheel values; an invalid one shows the warning, disables save
	 * and turns the values red.
	 */
	private void refreshValidState(boolean isValid) {
		isAlarmValid = isValid;
		if (isValid) {
			mTimeConflict.setVisibility(View.GONE);
			mtitleRight.setEnabled(isValid);
			int validTextColor = getResources().getColor(R.color.basic_black);
			mHour.setValueTextColor(validTextColor);
			mMinute.setValueTextColor(validTextColor);
			mZone.setValueTextColor(validTextColor);
		} else {
			mTimeConflict.setVisibility(View.VISIBLE);
			mtitleRight.setEnabled(false);
			int invalidTextColor = getResources().getColor(R.color.basic_red);
			mHour.setValueTextColor(invalidTextColor);
			mMinute.setValueTextColor(invalidTextColor);
			mZone.setValueTextColor(invalidTextColor);
		}
	}

	/**
	 * Each popup branch also dismisses the other popups, so at most one of the device, count and
	 * history popups is open at a time.
	 */
	@Override
	public void onDebounceClick(View v) {
		int viewId = v.getId();
		if (viewId == mDeviceName.getId()) {
			if (!mPopupDeviceSelect.isShowing()) {
				// Opens the device popup on the current device's index, found with equals.
				// Position 0 is used if no element matches.
				int pos = 0;
				for (int i = 0; i < deviceList.size(); i++) {
					if (mSelectedDevice.equals(deviceList.get(i))) {
						pos = i;
						break;
					}
				}
				mPopupDeviceSelect.showAtLocation(mSelectFromHistory,
						Gravity.BOTTOM, 0, 0, pos);
				AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SET_DEVICE);
			} else {
				mPopupDeviceSelect.dismiss();
			}
			mPopupNumSelect.dismiss();
			mPopupPill.dismiss();
		} else if (viewId == mSelectFromHistory.getId()) {
			if (mPopupPill.isShowing()) {
				mPopupPill.dismiss();
			} else {
				AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_HISTORY);
				mPopupPill.showAtLocation(mSelectFromHistory, Gravity.BOTTOM,
						0, 0);
				// The ghost layout is made INVISIBLE so it still takes up space while the popup is
				// up. The delayed message 0 then scrolls to the bottom, and dismissing the popup
				// sets it to GONE.
				mGhostPillSelectLayout.setVisibility(View.INVISIBLE);
				scrollHandler.sendEmptyMessageDelayed(0, 500);
				mPopupPill
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								mGhostPillSelectLayout
										.setVisibility(View.GONE);
							}
						});
			}
			mPopupDeviceSelect.dismiss();
			mPopupNumSelect.dismiss();
		} else if (viewId == mAddAnother.getId()) {
			// The 300 ms delay lets the list lay out the new row before the scroll to the bottom.
			mAdapter.addNewItem(defaultAlarmDescItem());
			scrollHandler.sendEmptyMessageDelayed(0, 300);
		} else if (viewId == R.id.set_alarm_indictor_img) {
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_QUESTION);
			// The guide view is created only when none is showing. Both close paths null it, so
			// the next tap can open it again.
			if (mAlarmGuideView == null) {
				mAlarmGuideView = new AlarmGuideView(this, AlarmGuideView.USER_ALARM_TYPE, mSmartModeLayout.getVisibility() == View.VISIBLE);
				mAlarmGuideView.setOnCloseListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getBaseContentView()
								.removeView(mAlarmGuideView);
						mAlarmGuideView = null;
					}
				});
				mAlarmGuideView
						.setOnAddBoxListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getBaseContentView().removeView(
										mAlarmGuideView);
								mAlarmGuideView = null;
								startActivity(MainActivity.newIntent(
												AlarmAddActivity.this,
												MainActivity.ACTION_ADD_BOX_WITH_GUIDE));
								finish();
							}
						});
				getBaseContentView().addView(mAlarmGuideView);
			}
		} else if (R.id.set_alarm_once_everyday == viewId) {
			// Tapping a label sets the slider directly: the "once/every day" label closes it and
			// the "custom" label opens it.
			mFrequnceSwitch.setState(false);
		} else if (R.id.set_alarm_everyday_costom == viewId) {
			mFrequnceSwitch.setState(true);
		} else if (R.id.delete_alarm_btn == viewId) {
			// delete cur alarm
			BaseApplication.mQQCore.mMemoBoxAlarmManager.deleteBoxAlarm(mAlarmSetting);
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_DELETE_ALARM);

			finish();
		}
	}

	/**
	 * Highlights the label matching the slider: blue for the active mode, gray for the other.
	 */
	private void updateRepetModeTextColor() {
		int blue = getResources().getColor(R.color.basic_blue_bright);
		int gray = getResources().getColor(R.color.basic_gray);
		if (mFrequnceSwitch.isOpen()) {
			mOnce2EveryDayTextView.setTextColor(gray);
			mEveryday2CustomTextView.setTextColor(blue);
		} else {
			mOnce2EveryDayTextView.setTextColor(blue);
			mEveryday2CustomTextView.setTextColor(gray);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * With a valid time, ObjectChangeUtils chooses between the first runnable (save) and the
	 * second (discard). With an invalid time the screen is discarded without asking.
	 */
	@Override
	protected void onLeftButtonClicked() {
		if (isAlarmValid) {
			mObjectChangeUtils.saveOrExit(this, new Runnable() {
				@Override
				public void run() {
					onRightBtnClicked();
				}
			}, new Runnable() {
				@Override
				public void run() {
					exit();
				}
			});
		} else {
			exit();
		}
	}

	/**
	 * "Exit" 0 marks a discard. Photo files are named by the hex of each row's image and thumbnail
	 * md5, the same scheme removeItem uses.
	 */
	private void exit() {
		attributes.put("Exit", 0);
		// 清除无用的缓存数据
		List<BoxAlarmDescEntity> pills = mAdapter.getPillData();
		for (BoxAlarmDescEntity entity : pills) {
			if (entity.isCameraPhoto()) {
				File file = new File(FileUtils.getOutImageFilePath(MD5Generator
						.byteToHexString(entity.image_md5)));
				FileUtils.deleteFile(file);

				File thumbfile = new File(FileUtils
						.getOutImageFilePath(MD5Generator
								.byteToHexString(entity.thumbnail_md5)));
				FileUtils.deleteFile(thumbfile);
			}
		}
		onBackPressed();
	}

	/**
	 * Rows with an empty name get the default description before the list goes into the alarm.
	 * initNextTimeBySaveAlarm then runs before the manager receives the alarm.
	 */
	@Override
	protected void onRightBtnClicked() {
		SoftInputHelper.hideSoftInput(mtitleRight);
		attributes.put("Exit", 1);
		mFrequnceSwitch.isOpen();
		String defaultDesc = getResources().getString(
				R.string.add_alarm_default_pills);
		List<BoxAlarmDescEntity> pills = mAdapter.getPillData();
		for (BoxAlarmDescEntity entity : pills) {
			if (TextUtils.isEmpty(entity.desc)) {
				entity.desc = defaultDesc;
			}
		}
		mAlarmSetting.setAlarmDescList(pills);
		mAlarmSetting.getAlarm().initNextTimeBySaveAlarm();
		// 刷新新的Alarm状态
		switch (mStatus) {
		case STATUS_ADD_ALARM:
			mMemoBoxAlarmManager.appendBoxAlarm(mSelectedDevice, mAlarmSetting);
			break;
		case STATUS_EDIT_ALARM:
			mMemoBoxAlarmManager.updateBoxAlarm(mSelectedDevice, mAlarmSetting);
			break;
		}
		// The saved alarm's device becomes the selected box, so the next new alarm starts on it.
		BaseApplication.mQQCore.mMemoBoxDeviceManager
				.setSelectedBox(mSelectedDevice);

		// For every-day alarms, all seven per-day offsets are set to 0. This happens after the
		// manager has already been given the alarm.
		if (mAlarmSetting.getAlarm().isRepeatEveryday()) {
			for (int i = 0; i < 7; i++) {
				mAlarmSetting.getAlarm().setCustomizeOffset(i, 0);
			}
		}

		// AlarmChangeEvent carries 1 for an added alarm and 2 for an edited one. A general
		// AlarmDataUpdateEvent follows.
		EventBus.defaultBus().post(
				mStatus == STATUS_ADD_ALARM ? new AlarmChangeEvent(1)
						: new AlarmChangeEvent(2));
		EventBus.defaultBus().post(new AlarmDataUpdateEvent());
		onBackPressed();
		return;
	}

	/**
	 * Shared by the save and discard paths, which set "Exit" beforehand (1 and 0); a system back
	 * that reaches this method directly sets no "Exit". "Device" is the index of the device with a
	 * matching id in the sorted list, or 0 if none matches. "Smart" is 1 or 2, "Extend" is 1 or 0,
	 * and "Supervisee" is always 0 here.
	 */
	@Override
	public void onBackPressed() {
		int pos = 0;
		for (int i = 0; i < deviceList.size(); i++) {
			if (mSelectedDevice.getDeviceId().equals(
					deviceList.get(i).getDeviceId())) {
				pos = i;
				break;
			}
		}
		attributes.put("Device", pos);
		attributes.put("Smart", mSelectedDevice.isSmartMode() ? 1 : 2);
		attributes.put("Mode", mAlarmSetting.getAlarm().getRepeatType());
		attributes.put("Extend", mAlarmSetting.getAlarm().isIntenseMode() ? 1 : 0);
		attributes.put("Supervisee", 0);
		AnaliticsEvents.trackEvent(AnaliticsEvents.EDIT_ALARM, attributes);
		super.onBackPressed();
	}

	private ObjectChangeUtils mObjectChangeUtils;

	private boolean isAlarmValid;

	/**
	 * A fresh pill row starts at a count of one pill and no name.
	 */
	BoxAlarmDescEntity defaultAlarmDescItem() {
		BoxAlarmDescEntity desc = new BoxAlarmDescEntity();
		desc.pills_num = 1.0f;
		return desc;
	}

	/**
	 * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The hide is sent only when isActive() reports
	 * the input method as active.
	 */
	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();
		if (isOpen) {
			imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 2);
		}
	}

	/**
	 * Suggestion filter that keeps items containing the typed text, using case-sensitive
	 * String.contains.
	 */
	private class SearchableArrayAdapter extends FilteredArrayAdapter<String> {

		public SearchableArrayAdapter(Context context) {
			super(context, R.layout.simple_list_item_1);
		}

		@Override
		protected boolean isFilterCondition(String item, String constraint) {
			return item.contains(constraint);
		}

	}

	/**
	 * Name-field watcher. On each non-empty change it mirrors the text to the overlay label, looks
	 * up matching drugs in the database, replaces the dropdown suggestions, and sizes the dropdown
	 * to the field's width.
	 */
	private class DrugTextWatcher implements TextWatcher {
		protected TextView mEditTextFore;
		protected AutoCompleteTextView mEditText;

		public DrugTextWatcher(TextView set_pills_item_name_fore,
				AutoCompleteTextView autoTextView) {
			mEditTextFore = set_pills_item_name_fore;
			mEditText = autoTextView;
			mEditText.setDropDownBackgroundDrawable(new ColorDrawable(Color
					.argb(255, 239, 239, 239)));
			mEditText.setAdapter(new SearchableArrayAdapter(AlarmAddActivity.this));
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text skips both the mirror and the lookup, so the label keeps its previous
			// text.
			if (!TextUtils.isEmpty(s)) {
				mEditTextFore.setText(mEditText.getText());
				List<DrugEntity> lstDrugEntity = BaseApplication.mQQCore.mDBDataController
						.queryDrugs(s + "");
				if (lstDrugEntity != null) {
					LogUtils.e(TAG, "lstDrugEntity.size():"
							+ lstDrugEntity.size());
				} else {
					LogUtils.e(TAG, "lstDrugEntity==null");
				}

				if (lstDrugEntity != null && !lstDrugEntity.isEmpty()) {
					// Records the field that most recently received suggestions.
					mCurrEditText = mEditText;
					String[] names = new String[lstDrugEntity.size()];
					for (int i = 0; i < lstDrugEntity.size(); i++) {
						names[i] = lstDrugEntity.get(i).name;
					}

					// The cast holds because the constructor installed a SearchableArrayAdapter on
					// this field.
					SearchableArrayAdapter adapter = (SearchableArrayAdapter) mEditText.getAdapter();
					adapter.clear();
					adapter.addAll(names);
					adapter.notifyDataSetChanged();
					LogUtils.e(TAG,
						"EditTextWidth:" + mEditText.getWidth()
							+ ",DropDownWidth:"
							+ mEditText.getDropDownWidth());

					mEditText.setDropDownWidth(mEditText.getWidth());
					LogUtils.e(TAG,
						"EditTextWidth:" + mEditText.getWidth()
							+ ",DropDownWidth:"
							+ mEditText.getDropDownWidth());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Holds one pill row. pos is rewritten on every bind, so the listeners set up once here always
	 * act on the row currently shown. The name uses two views: a plain label shown at rest, and an
	 * AutoCompleteTextView for editing.
	 */
	class MyViewHoler {
		public CircleImageView mPillsImg;
		public AutoCompleteTextView mPillsName;
		public TextView mPillsCount;
		public ImageView mPillsDelImg;
		public int pos;
		public View mPillsDelImgMask;
		public ScaleHeightRelativeLayout mPillRootView;
		public TextView set_pills_item_name_fore;

		public MyViewHoler(View root) {
			mPillsImg = (CircleImageView) root
					.findViewById(R.id.set_pills_item_image);
			mPillsName = (AutoCompleteTextView) root
					.findViewById(R.id.set_pills_item_name);
			// fake view
			set_pills_item_name_fore = (TextView) root
					.findViewById(R.id.set_pills_item_name_fore);
			
			// Tapping the label swaps in the editor and enlarges the spacer so the field can
			// scroll to the top. Message 100 at 100 ms drops any pending 99 (hide) message, and
			// message 11 at 200 ms opens the keyboard.
			set_pills_item_name_fore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					set_pills_item_name_fore.setVisibility(View.GONE);
					mPillsName.setVisibility(View.VISIBLE);
					topScrollLocation(mPillsName);
					scrollHandler.sendEmptyMessageDelayed(100, 100);
					scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(11,mPillsName),200);
				}
			});
			
			// A threshold of 1 shows suggestions after the first typed character.
			mPillsName.setThreshold(1);
			mPillsName.addTextChangedListener(new DrugTextWatcher(
					set_pills_item_name_fore, mPillsName));
			// When the editor loses focus while the label is hidden, the spacer collapses and the
			// label returns. Message 99 then hides the editor and the keyboard 200 ms later,
			// unless a message 100 removes it first.
			mPillsName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus && set_pills_item_name_fore.getVisibility()!= View.VISIBLE){
						activity_add_alarm__assist.getLayoutParams().height = 0;
						set_pills_item_name_fore.setVisibility(View.VISIBLE);
						scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(99,mPillsName), 200);
					}
					
				}
			});

			mPillsCount = (TextView) root
					.findViewById(R.id.set_pills_item_count);
			mPillsDelImg = (ImageView) root
					.findViewById(R.id.set_pills_item_del_image);
			mPillsDelImgMask = root.findViewById(R.id.del_image_mask);
			mPillRootView = (ScaleHeightRelativeLayout) root.findViewById(R.id.set_alarm_pill_item);

			// Shrinks the row's height to 0 over 300 ms through the "layoutHeight" property, then
			// removes the row. The range check guards against the list having shrunk during the
			// animation. onBindViewHolder disables this button when only one row remains.
			mPillsDelImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ObjectAnimator va = ObjectAnimator.ofInt(mPillRootView, "layoutHeight", mPillRootView.getHeight(), 0);
					va.setDuration(300);
					va.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (pos < mAdapter.getCount()) {
								mAdapter.removeItem(pos);
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					va.start();
				}
			});


			mPillsName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupPill.dismiss();
					mPopupNumSelect.dismiss();
					mPopupDeviceSelect.dismiss();
				}
			});

			mPillsName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				// Only non-empty text is written to the entity, so clearing the field leaves the
				// previous name in the model. onBindViewHolder sets pos before calling setText, so
				// the text set during a bind is written to the right row.
				@Override
				public void afterTextChanged(Editable s) {
					String input = s.toString();
					if (!TextUtils.isEmpty(input)) {
						LogUtils.d(TAG, "afterTextChanged:" + pos+ "|" + input);
						mAdapter.setPillName(pos, input);
						if (!mIsInputPillName) {
							mIsInputPillName = true;
							AnaliticsEvents
									.trackEvent(AnaliticsEvents.CLICK_MEDICINE_NAME);
						}
					}
				}
			});

			mPillsImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The static flag is set before launching, so further taps do nothing while it
					// stays true. The row index travels as CAMERA_ITEM_INDEX and comes back in
					// onActivityResult.
					if (!CameraCaptureActivity.isCaptureActivity) {
						CameraCaptureActivity.isCaptureActivity = true;
						Intent intent = new Intent(
								AlarmAddActivity.this,
								CameraCaptureActivity.class);
						intent.putExtra("CAMERA_ITEM_INDEX", pos);
						intent.putExtra("show_camera_tip", true);
						startActivityForResult(intent, CAMERA_WITH_DATA);
					}
				}
			});

			mPillsCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPillCountSelector(pos);
				}
			});
		}
	}

	/**
	 * The count is truncated for the popup, so a half pill (0.5) opens at 0. Choosing 0 is stored
	 * back as 0.5 by setPillCount.
	 */
	void showPillCountSelector(int pos) {
		closeInputMethod();
		mpwCurrentIndex = pos;
		BoxAlarmDescEntity alarmDesc = (BoxAlarmDescEntity) mAdapter.getItem(pos);
		int count = (int) alarmDesc.pills_num;
		if (mPopupNumSelect.isShowing()) {
			mPopupNumSelect.dismiss();
		} else {
			mPopupNumSelect.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0,
					count);
		}
		mPopupDeviceSelect.dismiss();
		mPopupPill.dismiss();
	}

	/**
	 * Fires after every finished scroll of any of the three wheels.
	 */
	OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// The first finished scroll restyles the save button: wrap-content height, white text,
			// green background. The text size is the dimension in pixels divided by display
			// density, a value in dp.
			if (!hasTimeScrollChange) {
				hasTimeScrollChange = true;
				ViewGroup.LayoutParams layoutParams = mtitleRight.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mtitleRight.requestLayout();
				mtitleRight.setTextColor(Color.WHITE);
				mtitleRight.setTextSize(getResources()
						.getDimension(R.dimen.font_size_small)
						/ ScreenUtils.screenDisplayMetrics(AlarmAddActivity.this).density);
				mtitleRight.setBackgroundResource(R.drawable.xlj_selector_btn_green);
			}

			// Any wheel change resets the repeat to every day and closes the slider before
			// re-checking the time.
			mAlarmSetting.getAlarm().setRepeatEveryDay();
			if (mFrequnceSwitch.isOpen()) {
				mFrequnceSwitch.setState(false);
			}

			checkValidTime();
		}
	};

	PopupNumSelect.OnNumberSelectedListener numSelectedListener = new PopupNumSelect.OnNumberSelectedListener() {

		@Override
		public void selected(int num) {
			mAdapter.setPillCount(mpwCurrentIndex, num);
		}
	};

	/**
	 * Analytics attributes filled in during the screen's life ("Entry", "Exit" and others) and
	 * sent in onBackPressed.
	 */
	Map<String, Object> attributes = new HashMap<>();

	/**
	 * Switching devices updates the name and the smart and intense rows using the same rules as
	 * initData, then re-checks the time for the new device.
	 */
	PopupDeviceSelect2.OnDeviceSelectedListener deviceSelectedListener = new PopupDeviceSelect2.OnDeviceSelectedListener() {

		@Override
		public void selected(int position) {
			mSelectedDevice = deviceList.get(position);
			mDeviceName.setText(mSelectedDevice
					.getAlarmDeviceName(AlarmAddActivity.this));

			mSmartModeLayout
					.setVisibility((mSelectedDevice.isAppVirtualBox() || !mSelectedDevice
							.isSmartMode() || mAlarmSetting.getAlarm().isAlarmModeBoxIntense()) ? View.GONE : View.VISIBLE);
			mSupperLongLayout
					.setVisibility(mSelectedDevice.isAppVirtualBox()
							|| (!mAlarmSetting.getAlarm().isAlarmModeBoxIntense() && mAlarmSetting
									.getAlarm().isAlarmModeBoxSmart()) ? View.GONE
							: View.VISIBLE);

			// && binds tighter than ||. A MemoBoxSevenDeviceEntity always closes the slider, while
			// a MemoBoxSevenSetDeviceEntity closes it only when the alarm repeats every two days.
			if (mAlarmSetting.getAlarm().isRepeatEveryTwoday()
					&& mSelectedDevice instanceof MemoBoxSevenSetDeviceEntity
					|| mSelectedDevice instanceof MemoBoxSevenDeviceEntity) {
				mFrequnceSwitch.setState(false);
			}
			checkValidTime();
		}
	};

	/**
	 * The pill rows live in the adapter's own list; update copies the alarm's entries into it.
	 * getPillData returns this live list, so save, exit and the history listener read or change
	 * the rows directly.
	 */
	public class MyAdapter extends BaseAdapter {
		public boolean hasNewItem;
		private List<BoxAlarmDescEntity> mDataset = new ArrayList<BoxAlarmDescEntity>();

		List<BoxAlarmDescEntity> getPillData() {
			return mDataset;
		}

		public void update(List<BoxAlarmDescEntity> dataset) {
			mDataset.clear();
			mDataset.addAll(dataset);
			notifyDataSetChanged();
		}

		public void addNewItem(BoxAlarmDescEntity item) {
			hasNewItem = true;
			mDataset.add(item);
			notifyDataSetChanged();
		}

		public void removeItem(int position) {
			// A row may be removed only while at least two exist and the index is in range. A
			// camera photo's image and thumbnail files are deleted together with the row.
			Assertion.Assert(mDataset.size() > 1 && position >= 0
					&& position < mDataset.size(), "remove error:" + position);
			BoxAlarmDescEntity entity = mDataset.get(position);
			if (entity.isCameraPhoto()) {
				File file = new File(FileUtils.getOutImageFilePath(MD5Generator
						.byteToHexString(entity.image_md5)));
				FileUtils.deleteFile(file);
				File thumbfile = new File(FileUtils
						.getOutImageFilePath(MD5Generator
								.byteToHexString(entity.thumbnail_md5)));
				FileUtils.deleteFile(thumbfile);
			}
			mDataset.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDataset.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataset.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled views keep their holder in the view tag, so listeners are attached once per
		 * view and only the data is bound again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHoler vh = null;
			if (convertView == null) {
				convertView = onCreateViewHolder(parent, position);
				vh = (MyViewHoler) convertView.getTag();
			} else {
				vh = (MyViewHoler) convertView.getTag();
				this.onViewRecycled(vh);
			}
			onBindViewHolder(vh, position);
			return convertView;
		}

		public void onViewRecycled(MyViewHoler holder) {
			LogUtils.d(TAG, "onViewRecycled:" + holder.pos + "|" + holder.mPillsName.getText().toString());
		}

		public View onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = View.inflate(getBaseContext(), R.layout.alarm_add_item, null);
			MyViewHoler holder = new MyViewHoler(view);
			view.setTag(holder);
			return view;
		}

		public void onBindViewHolder(MyViewHoler vh, final int i) {
			BoxAlarmDescEntity alarm = mDataset.get(i);
			vh.pos = i;
			String imgurl = null;
			// With no thumbnail md5 the URI stays null. mOptions was built in getIntentBundle from
			// a language-specific drawable.
			if (!StringUtils.isEmpty(alarm.thumbnail_md5)) {
				imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(alarm.thumbnail_md5));
			}
			mImageloader.displayImage(imgurl, vh.mPillsImg, mOptions, null);
			vh.mPillsName.setText(alarm.desc);
			vh.set_pills_item_name_fore.setText(alarm.desc);
			Log.d("pills", "" + alarm.pills_num);
			// Any count below 1, including 0, is shown as "0.5". Counts of 1 or more are
			// truncated, so 2.0 shows as "2".
			String pillCount = "0.5";
			if (alarm.pills_num >= 1.0f) {
				pillCount = "" + (int) alarm.pills_num;
			}
			vh.mPillsCount.setText(getString(R.string.pill_amount, pillCount));

			// A single remaining row gets a disabled delete button with a visible mask, which
			// matches removeItem's requirement of at least two rows.
			if (getCount() == 1) {
				vh.mPillsDelImg.setEnabled(false);
				vh.mPillsDelImgMask.setVisibility(View.VISIBLE);
			} else {
				vh.mPillsDelImg.setEnabled(true);
				vh.mPillsDelImgMask.setVisibility(View.GONE);
			}

			// Only the row just added by addNewItem (always last) gets the 200 ms vertical
			// grow-in. The flag is cleared so later binds don't animate it again.
			if(hasNewItem && i == mDataset.size()-1){
				hasNewItem = false;
				ObjectAnimator va = ObjectAnimator.ofFloat(vh.mPillRootView, "scaleY", 0f, 1f);
				va.setDuration(200);
				va.start();
			}
		}

		public void setPillName(int position, String name) {
			BoxAlarmDescEntity entity = mDataset.get(position);
			entity.desc = name;
		}

		/**
		 * A count of 0 from the popup means half a pill.
		 */
		public void setPillCount(int position, int count) {
			BoxAlarmDescEntity entity = mDataset.get(position);
			if (count == 0) {
				entity.pills_num = .5f;
			} else {
				entity.pills_num = count;
			}
			notifyDataSetChanged();
		}

		/**
		 * The entity is marked as a camera photo so that exit and removeItem delete these files
		 * later. The path must be non-null and the position in range.
		 */
		public void setPillImg(int position, String imgpath, byte[] md5,
				String thumnail, byte[] thumnailmd5) {
			Assertion.Assert(position >= 0 && position < getCount(),
					"setPillImg: position is out of range");
			Assertion.Assert(imgpath != null, "imgpath!=null");
			BoxAlarmDescEntity entity = mDataset.get(position);
			entity.image_url = imgpath;
			entity.image_md5 = md5;

			entity.thumbnail_url = thumnail;
			entity.thumbnail_md5 = thumnailmd5;
			entity.setIsCameraPhoto(true);
			notifyDataSetChanged();
		}
	}

	/**
	 * Request code for CameraCaptureActivity; any OK result whose code is not the custom-repeat
	 * code is treated as a photo.
	 */
	private static final int CAMERA_WITH_DATA = 3023;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, from either request, puts the slider back to match the alarm: closed
		// for every day, open otherwise.
		if (resultCode != Activity.RESULT_OK) {
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MEDICINE_PHOTO, "Result", 0);
			mFrequnceSwitch.setStateDiff(mAlarmSetting.getAlarm().isRepeatEveryday() ? false : true);
		} else {
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MEDICINE_PHOTO, "Result", 1);
			// AlarmCustomActivity received the alarm entity through GlobalStaticData, so its
			// result is checked again here.
			if (REQUEST_CODE__ALARMCUSTOMACTIVITY == requestCode) {
				int result = BaseApplication.mQQCore.mMemoBoxAlarmManager.checkAlarmTimeValid(mSelectedDevice.getDeviceId(), mAlarmSetting);
				refreshValidState(result == 0 ? true : false);
			} else {
				// Index 0 is used if the extra is missing. The paths and md5 bytes come from the
				// capture screen's extras.
				int pos = data.getIntExtra("CAMERA_ITEM_INDEX", 0);
				String imgfilepath = data
						.getStringExtra("CAMERA_IMG_PATH");
				byte[] md5 = data
						.getByteArrayExtra("CAMERA_IMG_MD5");
				String thumnailimgfilepath = data
						.getStringExtra("THUMNAIL_IMG_PATH");
				byte[] thumnailmd5 = data
						.getByteArrayExtra("THUMNAIL_IMG_MD5");
				mAdapter.setPillImg(pos, imgfilepath, md5, thumnailimgfilepath,
						thumnailmd5);
			}
		}
	}

	/**
	 * Spacer view whose height topScrollLocation sets so the edited name can scroll to the top; it
	 * is set back to 0 when the editor loses focus.
	 */
	private View activity_add_alarm__assist;
	View mSupperLongLayout;
	SlideSwitch mSupperLongSwitch;
	InnerLayout mTimeSelectLayout;
	ImageView mAlarmTipImage;
	WheelView mHour;
	WheelView mMinute;
	WheelView mZone;
	/**
	 * False until the first finished wheel scroll has restyled the save button.
	 */
	boolean hasTimeScrollChange;

	private final int REQUEST_CODE__ALARMCUSTOMACTIVITY = 1;

	/**
	 * Opening the slider shares the alarm entity through GlobalStaticData and starts the
	 * custom-repeat screen with the device type. Closing it sets every-day repeat and re-checks
	 * the time.
	 */
	class SliderListener implements SlideSelector.SlideListener {
		@Override
		public void open() {
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SLIDER, "Result", 1);
			updateRepetModeTextColor();
			GlobalStaticData.setBoxAlarmEntity(mAlarmSetting.getAlarm());
			Intent intent = IntentBuilder.create(AlarmAddActivity.this, AlarmCustomActivity.class).toIntent();
			intent.putExtra("device_type", mSelectedDevice.getDeviceType());
			startActivityForResult(intent, REQUEST_CODE__ALARMCUSTOMACTIVITY);
		}

		@Override
		public void close() {
			AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SLIDER, "Result", 0);
			mAlarmSetting.getAlarm().setRepeatEveryDay();
			updateRepetModeTextColor();
			checkValidTime();
		}
	}

	/**
	 * Message codes: 0 scrolls to the bottom; 9 scrolls to the bottom, focuses the EditText in obj
	 * and puts the caret at the end; 10 does the same without scrolling; 99 hides the field and
	 * the keyboard; 100 cancels a pending 99; 11 shows the keyboard. Returning false lets
	 * Handler's own handleMessage run too.
	 */
	Handler scrollHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
				break;
			case 9:
				EditText mEditText = (EditText) msg.obj;
				mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
				mEditText.requestFocus();
				mEditText.setSelection(mEditText.getText().length());
				break;
			case 10:
				EditText mEditText10 = (EditText) msg.obj;
				mEditText10.requestFocus();
				mEditText10.setSelection(mEditText10.getText().length());
				break;
			case 99:
				EditText editTextDown = (EditText) msg.obj;
				editTextDown.setVisibility(View.INVISIBLE);
				SoftInputHelper.hideSoftInput(editTextDown);
				mScrollLayout.requestLayout();
				break;
			case 100:
				scrollHandler.removeMessages(99);
				break;
			case 11:
				EditText editText11 = (EditText) msg.obj;
				SoftInputHelper.showSoftInput(editText11);
				break;
			}
			return false;
		}
	});

	/**
	 * Gives a view's vertical position within the scroll content: window Y minus title bar height
	 * and status bar height, plus the current scroll. For example, Y 600, title 150, status 60 and
	 * scroll 200 give 590.
	 */
	public int getStartDiff(View v) {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int[] location = new int[2];
		v.getLocationInWindow(location);
		int editTextY = location[1];// 相对于窗口的Y
		return editTextY - mTitleLayout.getHeight() -statusBarHeight + mScrollLayout.getScrollY();
	}

	/**
	 * Sizes the spacer so that scrolling to the bottom puts the field at the top of the scroll
	 * view. For example, field 400, spacer top 900 and scroll height 1000 give diff 100 and a
	 * spacer of 500. Message 9 then scrolls down and focuses the field.
	 */
	private void topScrollLocation(AutoCompleteTextView mEditText) {
		int txttopSY = getStartDiff(mEditText);
		int bottomSY = getStartDiff(activity_add_alarm__assist);
		int scrollH = mScrollLayout.getHeight();
		int diff = scrollH - bottomSY;
		LogUtils.e(TAG, ",txttopSY:" + txttopSY + ",bottomSY:" + bottomSY
				+ ",scrollH:" + scrollH + ",diff:" + diff + ",OutH:"
				+ (txttopSY + diff));
		android.view.ViewGroup.LayoutParams params = activity_add_alarm__assist
				.getLayoutParams();
		params.height = txttopSY + diff;
		activity_add_alarm__assist.setLayoutParams(params);
		activity_add_alarm__assist.setVisibility(View.VISIBLE);
		scrollHandler.sendMessageDelayed(
				scrollHandler.obtainMessage(9, mEditText), 100);
	}

	/**
	 * After a history pick, every row that isUnEdit reports as untouched is removed, then a clone
	 * of the chosen entry is added and scrolled into view. Removing from the live list shifts
	 * later rows down, so i is stepped back to recheck the same index.
	 */
	PopupPillSelect.AnimListener mPillSelectListener = new PopupPillSelect.AnimListener() {
		@Override
		public void animationEnd(BoxAlarmDescHistoryEntity history) {
			List<BoxAlarmDescEntity> lstBoxAlarmDescEntity = mAdapter.getPillData();
			for (int i = 0; i < lstBoxAlarmDescEntity.size(); i++) {
				BoxAlarmDescEntity temp = lstBoxAlarmDescEntity.get(i);
				if (temp.isUnEdit()) {
					lstBoxAlarmDescEntity.remove(temp);
					i--;
				}
			}
			mAdapter.addNewItem(history.cloneBoxAlarmDescEntity());
			scrollHandler.sendEmptyMessageDelayed(0, 300);
		}
	};
}
