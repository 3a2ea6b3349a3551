/*
 * Lets a supervising user create or edit a pill-box alarm for the friend given by the "uid" extra,
 * working on an in-memory BoxAlarm that reaches that friend's FriendAlarmManager only on save.
 * getIntentBundle builds a fresh alarm or clones a stored one, initView wires the widgets, and
 * initData fills them and picks the device. After each wheel scroll, checkValidTime writes the
 * chosen time into the alarm, and the manager's conflict check enables or disables the save
 * button. MyAdapter's rows edit the pill entries in place; save copies them into the alarm and
 * persists it, while discard deletes camera photos taken for the rows. scrollHandler runs the
 * delayed scroll, focus and keyboard steps, and attributes gathers analytics that onBackPressed
 * sends.
 */
package com.jalrafen.sdk.ui.feature.supervise;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.FriendAlarmManager;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.DrugEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.alarm.AlarmAddActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.feature.alarm.custom.AlarmCustomActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.widget.AlarmGuideView;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DeviceComparator;
import com.jalrafen.sdk.ui.widget.InnerLayout;
import com.jalrafen.sdk.ui.widget.LinearLayoutForListView;
import com.jalrafen.sdk.ui.widget.PopupDeviceSelect2;
import com.jalrafen.sdk.ui.widget.PopupNumSelect;
import com.jalrafen.sdk.ui.widget.PopupPillSelect;
import com.jalrafen.sdk.ui.widget.ScaleHeightRelativeLayout;
import com.jalrafen.sdk.ui.widget.SlideSelector;
import com.jalrafen.sdk.ui.widget.SlideSwitch;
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

public class SuperviseAlarmAddActivity extends BaseActivity {
    private static final String TAG = AlarmAddActivity.class.getSimpleName();
    /**
     * Spacer below the pill list. topScrollLocation enlarges it so the tapped name field can
     * scroll to the top, and the name field's focus-loss handler sets it back to height 0.
     */
    private View activity_add_alarm__assist;
    private LinearLayout ll_device_name;
    private TextView mOnce2EveryDayTextView;
    private TextView mEveryday2CustomTextView;
    /**
     * Set on the first non-empty pill name typed, so CLICK_MEDICINE_NAME is tracked at most once
     * per activity instance.
     */
    private boolean mIsInputPillName;

    /**
     * False until the first wheel scroll finishes. That first finish restyles the save button
     * once, and later scrolls skip the restyle.
     */
    private boolean hasTimeScrollChange;
    /**
     * Chooses the Entry attribute and title at setup, and whether save calls appendBoxAlarm or
     * updateBoxAlarm.
     */
    private final int STATUS_ADD_ALARM = 0;
    private final int STATUS_EDIT_ALARM = 1;
    /**
     * The alarm being edited. In edit mode it is the result of clone() on the stored alarm, and it
     * is written back only through appendBoxAlarm or updateBoxAlarm in onRightBtnClicked.
     */
    private BoxAlarm mAlarmSetting;
    private PopupDeviceSelect2 mPopupDeviceSelect;
    /**
     * Friend id from the intent, or 0 when the extra is absent. It selects the FriendAlarmManager
     * and is passed to AlarmGuideView.
     */
    private long uid;
    /**
     * Device the alarm is bound to. initData, the mode switches, checkValidTime and onBackPressed
     * dereference it without a null check, so it must be resolved in initData before any of them
     * run.
     */
    private MemoBoxDeviceEntity mSelectedDevice;
    /**
     * Request code for CameraCaptureActivity. onActivityResult handles every OK result whose code
     * is not REQUEST_CODE__ALARMCUSTOMACTIVITY as a camera result.
     */
    private static final int CAMERA_WITH_DATA = 3023;
    /**
     * Drives the back button's choice between saving (onRightBtnClicked) and discarding (exit).
     */
    private ObjectChangeUtils mObjectChangeUtils;
    private ImageLoader mImageloader;
    private DisplayImageOptions mOptions;

    private long mEnterTime;

    /**
     * The friend's alarm manager. It supplies the device list, the first valid time and the
     * conflict check, and it stores the alarm on save.
     */
    private FriendAlarmManager alarmManager;
    private ScrollView mScrollLayout;
    private PopupPillSelect mPopupPill;
    private PopupNumSelect mPopupNumSelect;
    private int mStatus;
    private ViewGroup mRootView;
    private AlarmGuideView mAlarmGuideView;

    private InnerLayout mTimeSelectLayout;
    private WheelView mHour;
    private WheelView mMinute;
    private WheelView mZone;
    private TextView mAddAnother;
    private TextView mSelectFromHistory;
    private TextView mDeviceName;
    private EditText mCurrEditText;
    private MyAdapter mAdapter;
    private ViewGroup mGhostPillSelectLayout;
    private ViewGroup mDeviceLayout;
    private ImageView mAlarmTipImage;
    private LinearLayoutForListView mListView;
    /**
     * Row index whose pill-count popup was opened last. numSelectedListener writes the picked
     * number into this row.
     */
    private int mpwCurrentIndex;
    private ArrayList<String> options1Items = new ArrayList<>();
    private ViewGroup mSmartModeLayout;
    private SlideSwitch mSmartMode;
    private View mSupperLongLayout;
    private SlideSwitch mSupperLongSwitch;
    private ViewGroup mTimeConflict;
    /**
     * Past pill descriptions. When empty, the history button is hidden and the popup gets no data.
     */
    private List<BoxAlarmDescHistoryEntity> mHistory = new ArrayList<>();
    /**
     * Analytics attributes gathered over the screen's life. Entry is 1 for add and 2 for edit,
     * Exit is 0 for discard and 1 for save, and onBackPressed adds the rest before sending.
     */
    private Map<String, Object> attributes = new HashMap<>();
    /**
     * Devices of the friend, sorted once in getIntentBundle. The device popup positions and the
     * Device analytics index both refer to this order.
     */
    private List<MemoBoxDeviceEntity> deviceList;
    private SlideSelector mFrequnceSwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasTimeScrollChange = false;
        // Change tracking used later by onLeftButtonClicked to decide between saving and
        // discarding.
        mObjectChangeUtils = new ObjectChangeUtils(mAlarmSetting);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_add_alarm);
    }

    @Override
    protected boolean getIntentBundle() {
        Intent i = getIntent();
        int alarm_id = i.getIntExtra("alarm_id", 0);
        uid = i.getLongExtra("uid", 0);

        FriendInfoEntity friendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid);
        alarmManager = friendInfoEntity.getAlarmManager();

        if (alarm_id == 0) {
            initNewAlarmEntity();
        } else {
            // Edit mode works on a clone, so leaving without saving keeps the manager's own alarm
            // object unchanged.
            mAlarmSetting = alarmManager.getBoxAlarm(alarm_id).clone();
            mStatus = STATUS_EDIT_ALARM;

            attributes.put("Entry", 2);
            setCenterTitle(R.string.edit_alarm);
        }
        mEnterTime = System.currentTimeMillis();

        deviceList = alarmManager.getDeviceList();
        // Sorting here means the popup order and the index reported as Device in onBackPressed
        // follow DeviceComparator.
        Collections.sort(deviceList, new DeviceComparator());
        return true;
    }


    @Override
    protected void setToolbarView() {
        setTitleText(RIGHT, R.string.add_alarm_save, 0);
        setLeftTitle(R.string.back);
    }

    /**
     * 初始化新的闹钟请求事件
     */
    private void initNewAlarmEntity() {
        try {
            mAlarmSetting = new BoxAlarm();
            BoxAlarmEntity ba = new BoxAlarmEntity();
            ba.initEveryDayAlarm(null);

            List<BoxAlarmDescEntity> dataset = new ArrayList<>();
            dataset.add(defaultAlarmDescItem());
            mAlarmSetting.setAlarm(ba);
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
        ll_device_name = (LinearLayout) findViewById(R.id.ll_device_name);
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
        // Takes the sorted device list, so popup position i maps to deviceList.get(i) in
        // deviceSelectedListener.
        mPopupDeviceSelect = new PopupDeviceSelect2(this, deviceList, deviceSelectedListener);

        mDeviceName.setOnClickListener(this);
        mSelectFromHistory.setOnClickListener(this);
        mAddAnother.setOnClickListener(this);

        activity_add_alarm__assist = findViewById(R.id.activity_add_alarm__assist);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int diff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                if (diff > 100) {
                }
            }
        });
        initTimeSelectView();
    }

    @Override
    protected void initData() {
        mImageloader = ImageLoader.getInstance();
        mOptions = ImageLoaderUtils.getDisplayImageOptions(LanguageUtils.isZH() ? R.drawable.alarm_extra_info_ch : R.drawable.alarm_extra_info_en);
        AnaliticsEvents.isAlarmAddActivity = true;
        // Touching empty space on the root view takes focus from the name fields and hides the
        // keyboard. Returning false lets the touch carry on to other handlers.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mRootView.requestFocus();
                closeInputMethod();
                return false;
            }
        });
        // The ghost layout stays GONE until the history popup opens.
        mGhostPillSelectLayout.setVisibility(View.GONE);
        mDeviceLayout.setVisibility(deviceList.size() > 1 ? View.VISIBLE : View.GONE);
        // An open switch means a custom repeat rule and a closed switch means every day, so the
        // switch starts open exactly when the alarm does not repeat daily.
        mFrequnceSwitch.setState(!mAlarmSetting.getAlarm().isRepeatEveryday());
        updateRepetModeTextColor();
        mFrequnceSwitch.setSlideListener(new SliderListener());

        mAlarmTipImage.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mAdapter.update(mAlarmSetting.getAlarmDescList());

        // Edit mode uses the device stored in the alarm. Add mode takes the manager's selected box
        // and stamps its id onto the new alarm, if it has one.
        if (mStatus == STATUS_EDIT_ALARM) {
            String deviceId = mAlarmSetting.getAlarm().getDeviceId();
            mSelectedDevice = alarmManager.getDevice(deviceId);
        } else {
            mSelectedDevice = alarmManager.getSelectedBox();

            if ((null != mSelectedDevice) && (null != mSelectedDevice.getDeviceId())) {
                mAlarmSetting.getAlarm().setDeviceId(mSelectedDevice.getDeviceId());
            }
        }

        switch (mStatus) {
            case STATUS_ADD_ALARM:
                // Lets the manager place the new alarm at its first free time; initTimeSelectData
                // then reads that time back into the wheels.
                alarmManager.getFirstValidAlarmTime(mSelectedDevice, mAlarmSetting);
                break;
            case STATUS_EDIT_ALARM:
                break;
        }
        mAlarmSetting.getAlarm().refreshNextAlarmTime();
        initTimeSelectData();
        mDeviceName.setText(mSelectedDevice.getAlarmDeviceName(this));

        mPopupPill.setAnimListener(mPillSelectListener);
        mHistory = BaseApplication.mQQCore.mMemoBoxAlarmManager.getAlarmDescHistroyEntity();
        if (0 == mHistory.size()) {
            mSelectFromHistory.setVisibility(View.GONE);
        } else {
            mSelectFromHistory.setVisibility(View.VISIBLE);
            mPopupPill.setData(mHistory);
        }
        // With one real (non-virtual) box, the device section stays visible but the device-name
        // row is hidden, since there is nothing to choose.
        if (deviceList.size() == 1 && mSelectedDevice != null && !mSelectedDevice.isAppVirtualBox()) {
            mDeviceLayout.setVisibility(View.VISIBLE);
            ll_device_name.setVisibility(View.GONE);
        }
        // Smart and super-long (intense) modes exclude each other in the UI. The smart row appears
        // only for a real box that supports smart mode while intense mode is off, and each
        // switch's open() hides the other row.
        mSmartModeLayout.setVisibility(!mSelectedDevice.isAppVirtualBox() && mSelectedDevice.isSmartMode() && !mAlarmSetting.getAlarm().isAlarmModeBoxIntense() ? View.VISIBLE : View.GONE);
        mSmartMode.setState(mAlarmSetting.getAlarm().isAlarmModeBoxSmart());
        mSmartMode.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                mAlarmSetting.getAlarm().enableSmartMode();
                // The conflict check is repeated because the mode has just changed on the alarm
                // the manager is given.
                checkValidTime();
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SMART);
                mSupperLongLayout.setVisibility(View.GONE);
            }

            @Override
            public void close() {
                // On a virtual box the alarm's smart mode is left set even though the switch
                // closes.
                if (!mSelectedDevice.isAppVirtualBox()) {
                    mAlarmSetting.getAlarm().disableSmartMode();
                }
                checkValidTime();
                mSupperLongLayout.setVisibility(mSelectedDevice.isAppVirtualBox() ? View.GONE : View.VISIBLE);
            }
        });
        // The super-long row is hidden on a virtual box, or when smart mode is on and intense mode
        // is off.
        mSupperLongLayout.setVisibility(mSelectedDevice.isAppVirtualBox() || (!mAlarmSetting.getAlarm().isAlarmModeBoxIntense() && mAlarmSetting.getAlarm().isAlarmModeBoxSmart()) ? View.GONE : View.VISIBLE);
        mSupperLongSwitch.setState(mAlarmSetting.getAlarm().isAlarmModeBoxIntense());
        mSupperLongSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                mAlarmSetting.getAlarm().enableIntenseMode();

                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_INTENSE);
                mSmartModeLayout.setVisibility(View.GONE);
            }

            @Override
            public void close() {
                // As with smart mode, a virtual box keeps intense mode set on the alarm when the
                // switch closes.
                if (!mSelectedDevice.isAppVirtualBox()) {
                    mAlarmSetting.getAlarm().disableIntenseMode();
                }
                mSmartModeLayout.setVisibility((!mSelectedDevice.isAppVirtualBox() && mSelectedDevice.isSmartMode()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * In 24-hour format the hour wheel holds 0..23 and the AM/PM wheel is hidden. In 12-hour
     * format it holds 1..12, so item index = hour − 1 and zone index 0/1 means AM/PM.
     * checkValidTime and initTimeSelectData both rely on this index mapping.
     */
    private void initTimeSelectView() {

        mHour = (WheelView) findViewById(R.id.hour);
        mMinute = (WheelView) findViewById(R.id.minute);
        mZone = (WheelView) findViewById(R.id.zone);

        mHour.setCyclic(true);
        mMinute.setCyclic(true);

        mMinute.setAdapter(new NumericWheelAdapter(0, 59));
        if (android.text.format.DateFormat.is24HourFormat(this)) {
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
        // The zone wheel is built in both formats, so its index is always readable, though
        // checkValidTime uses it only in 12-hour format.
        mZone.setAdapter(new ArrayWheelAdapter<String>(zoneList, 5));


        int textSize = ScreenUtils.getSpValue(this, getResources().getInteger(R.integer.font_size_large_num));
        mHour.TEXT_SIZE = textSize;
        mMinute.TEXT_SIZE = textSize;
        mZone.TEXT_SIZE = textSize;

        mHour.addScrollingListener(wheelScrollListener);
        mMinute.addScrollingListener(wheelScrollListener);
        mZone.addScrollingListener(wheelScrollListener);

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
     * Positions the wheels from the alarm's base time, which is in seconds (hence the ×1000). A
     * base time of 0 falls back to the current time. For example, 13:05 in 12-hour format gives
     * HOUR 1, hour index 0, zone index 1, minute index 5.
     */
    private void initTimeSelectData() {
        Date date;
        if (mAlarmSetting.getAlarm().getBaseAlarmTimeByToday() == 0) {
            date = new Date();
        } else {
            date = new Date(mAlarmSetting.getAlarm().getBaseAlarmTimeByToday() * 1000l);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        mZone.setCurrentItem(calendar.get(Calendar.AM_PM) == 1 ? 1 : 0);

        if (DateFormat.is24HourFormat(this)) {
            mHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            int hourIndex = calendar.get(Calendar.HOUR);
            // Calendar.HOUR is 0 for both 12 AM and 12 PM. Mapping it to 12 puts it on index 11,
            // the last item of the 1..12 wheel; 00:30 becomes index 11 with zone AM.
            if (hourIndex == 0) {
                hourIndex = 12;
            }
            mHour.setCurrentItem(hourIndex - 1);
        }
        mMinute.setCurrentItem(calendar.get(Calendar.MINUTE));

        // New alarms are checked against the manager. Edited alarms are shown as valid without a
        // check until the user changes something.
        if (mStatus != STATUS_EDIT_ALARM) {
            checkValidTime();
        } else {
            refreshValidState(true);
        }
    }

    /**
     * 判断设置的时间是否合法
     */
    private boolean checkValidTime() {
        int hourIndex = mHour.getCurrentItem();
        int minuteIndex = mMinute.getCurrentItem();
        int zoneIndex = mZone.getCurrentItem();
        int time;

        if (DateFormat.is24HourFormat(this)) {
            time = hourIndex * 60 * 60 + minuteIndex * 60;
        } else {
            // Index 11 is the "12" item, so 12 AM counts as hour 0 and 12 PM as hour 12 once the
            // PM offset is added.
            if (hourIndex == 11) {
                time = minuteIndex * 60;
            } else {
                time = (hourIndex + 1) * 60 * 60 + minuteIndex * 60;
            }
            if (zoneIndex == 1) {
                time += 60 * 60 * 12;
            }
        }

        Date current = new Date();
        // Builds today's date with the time at 00:00 in the default time zone.
        Date date = new Date(current.getYear(), current.getMonth(), current.getDate());
        // Epoch seconds are narrowed to int here, and all later arithmetic is in seconds.
        int totalTime = (int) (date.getTime() / 1000l + time);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(totalTime * 1000l);


        //时间精度为60秒，去掉多余的秒数
        int second = 60;
        // Drops any leftover seconds so the stored time is on a minute boundary; for example
        // 1000000 % 60 = 40 gives 999960.
        int old = (totalTime % second);
        totalTime = totalTime - old;

        mAlarmSetting.getAlarm().initBaseTimeWithOffset(totalTime);

        int result = alarmManager.checkAlarmTimeValid(mSelectedDevice.getDeviceId(), mAlarmSetting);

        refreshValidState(result == 0 ? true : false);

        return result == 0 ? true : false;
    }


    /**
     * The conflict banner, the save button's enabled state and the wheel value colour (black when
     * valid, red on conflict) always change together.
     */
    private void refreshValidState(boolean isValid) {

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
     * Once any of the three wheels stops, the repeat rule is reset to every day, the custom switch
     * is closed, and the new time is checked. A custom repeat picked earlier is therefore dropped
     * whenever the time changes.
     */
    OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (!hasTimeScrollChange) {
                hasTimeScrollChange = true;

                // The first real time change turns the save button into a green, white-text button
                // sized to its content.
                mtitleRight.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mtitleRight.requestLayout();

                mtitleRight.setTextColor(0xFFFFFFFF);
                mtitleRight.setTextSize(getResources().getDimension(R.dimen.font_size_small) / ScreenUtils.screenDisplayMetrics(SuperviseAlarmAddActivity.this).density);
                mtitleRight.setBackgroundResource(R.drawable.xlj_selector_btn_green);
            }
            mAlarmSetting.getAlarm().setRepeatEveryDay();
            if (mFrequnceSwitch.isOpen()) {
                mFrequnceSwitch.setState(false);
            }
            checkValidTime();
        }
    };


    @Override
    public void onDebounceClick(View v) {
        int viewId = v.getId();

        if (viewId == mDeviceName.getId()) {
            if (!mPopupDeviceSelect.isShowing()) {
                // Finds the current device's position so the popup opens on it; if the device is
                // not in the list, position 0 is used.
                int pos = 0;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (mSelectedDevice.equals(deviceList.get(i))) {
                        pos = i;
                        break;
                    }
                }
                mPopupDeviceSelect.showAtLocation(mSelectFromHistory, Gravity.BOTTOM, 0, 0, pos);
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
                mPopupPill.showAtLocation(mSelectFromHistory, Gravity.BOTTOM, 0, 0);
                // INVISIBLE keeps the ghost layout's space, so the list can scroll up above the
                // popup. The scroll is posted 500 ms later, after layout, and dismissing the popup
                // makes the ghost layout GONE again.
                mGhostPillSelectLayout.setVisibility(View.INVISIBLE);
                scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_DOWN, 500);
                mPopupPill.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mGhostPillSelectLayout.setVisibility(View.GONE);
                    }
                });
            }
            mPopupDeviceSelect.dismiss();
            mPopupNumSelect.dismiss();

        } else if (viewId == mAddAnother.getId()) {
            // The new row is laid out on the next pass, so the scroll to the bottom is delayed 300
            // ms to bring it into view.
            mAdapter.addNewItem(defaultAlarmDescItem());
            scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_DOWN, 300);

        } else if (viewId == R.id.set_alarm_indictor_img) {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_QUESTION);
            // Only one guide view exists at a time. Both close paths remove it and null the field,
            // so the next tap builds a new one; the add-box path also opens MainActivity and
            // finishes this screen.
            if (mAlarmGuideView == null) {
                mAlarmGuideView = new AlarmGuideView(this, AlarmGuideView.SUPERVISE_ALARM_TYPE, uid);
                mAlarmGuideView.setOnCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBaseContentView().removeView(mAlarmGuideView);
                        mAlarmGuideView = null;
                    }
                });
                mAlarmGuideView.setOnAddBoxListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBaseContentView().removeView(mAlarmGuideView);
                        mAlarmGuideView = null;
                        startActivity(MainActivity.newIntent(SuperviseAlarmAddActivity.this, MainActivity.ACTION_ADD_BOX_WITH_GUIDE));
                        finish();
                    }
                });
                getBaseContentView().addView(mAlarmGuideView);
            }
        } else if (R.id.set_alarm_once_everyday == viewId) {
            mFrequnceSwitch.setState(false);
        } else if (R.id.set_alarm_everyday_costom == viewId) {
            mFrequnceSwitch.setState(true);
        }
    }

    /**
     * 更新方式选择后文字颜色变化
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

    @Override
    protected void onLeftButtonClicked() {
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
    }

    /**
     * Discard path. Every row flagged as a camera photo has both its image and thumbnail files
     * deleted, found by the hex form of their md5, before leaving.
     */
    private void exit() {
        attributes.put("Exit", 0);
        List<BoxAlarmDescEntity> pills = mAdapter.getPillData();
        for (BoxAlarmDescEntity entity : pills) {
            if (entity.isCameraPhoto()) {
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.image_md5)));
                FileUtils.deleteFile(file);

                File thumbfile = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.thumbnail_md5)));
                FileUtils.deleteFile(thumbfile);
            }
        }
        onBackPressed();
    }

    @Override
    protected void onRightBtnClicked() {
        SoftInputHelper.hideSoftInput(mtitleRight);
        attributes.put("Exit", 1);
        mFrequnceSwitch.isOpen();

        String defaultDesc = getResources().getString(R.string.add_alarm_default_pills);
        List<BoxAlarmDescEntity> pills = mAdapter.getPillData();
        for (BoxAlarmDescEntity entity : pills) {
            if (TextUtils.isEmpty(entity.desc)) {
                entity.desc = defaultDesc;
            }
        }
        // getPillData returns the adapter's own list, so the alarm now holds the same list object
        // the adapter displays.
        mAlarmSetting.setAlarmDescList(pills);
        switch (mStatus) {
            case STATUS_ADD_ALARM:
                alarmManager.appendBoxAlarm(mSelectedDevice, mAlarmSetting);
                break;
            case STATUS_EDIT_ALARM:
                alarmManager.updateBoxAlarm(mSelectedDevice, mAlarmSetting);
                break;
        }

        EventBus.defaultBus().post(mStatus == STATUS_ADD_ALARM ? new AlarmChangeEvent(1) : new AlarmChangeEvent(2));
        setResult(RESULT_OK);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        int pos = 0;
        for (int i = 0; i < deviceList.size(); i++) {
            if (mSelectedDevice.getDeviceId().equals(deviceList.get(i).getDeviceId())) {
                pos = i;
                break;
            }
        }
        attributes.put("Device", pos);
        attributes.put("Smart", mSelectedDevice.isSmartMode() ? 1 : 2);
        attributes.put("Mode", mAlarmSetting.getAlarm().getRepeatType());
        attributes.put("Extend", mAlarmSetting.getAlarm().isIntenseMode() ? 1 : 0);
        attributes.put("Supervisee", 1);
        AnaliticsEvents.trackEvent(AnaliticsEvents.EDIT_ALARM, attributes);
        super.onBackPressed();
    }

    /**
     * A fresh pill row holds 1 pill and no name; save later fills a blank name with the default
     * string.
     */
    BoxAlarmDescEntity defaultAlarmDescItem() {
        BoxAlarmDescEntity desc = new BoxAlarmDescEntity();
        desc.pills_num = 1f;
        return desc;
    }

    /**
     * 关闭软件盘
     */
    private void closeInputMethod() {
        // Hides the keyboard only when the input method reports itself active.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mRootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Remembers the row for numSelectedListener and opens the count popup at the row's count cast
     * to int, so a half pill (0.5) opens at 0, which setPillCount maps back to 0.5. Tapping again
     * while the popup is open closes it.
     */
    void showPillCountSelector(int pos) {
        closeInputMethod();
        mpwCurrentIndex = pos;
        BoxAlarmDescEntity alarmDesc = (BoxAlarmDescEntity) mAdapter.getItem(pos);
        int count = (int) alarmDesc.pills_num;
        if (mPopupNumSelect.isShowing()) {
            mPopupNumSelect.dismiss();
        } else {
            mPopupNumSelect.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0, count);
        }
        mPopupDeviceSelect.dismiss();
        mPopupPill.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MEDICINE_PHOTO, "Result", 0);
            mFrequnceSwitch.setStateDiff(mAlarmSetting.getAlarm().isRepeatEveryday() ? false : true);
        } else {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MEDICINE_PHOTO, "Result", 1);
            if (REQUEST_CODE__ALARMCUSTOMACTIVITY == requestCode) {
                int result = alarmManager.checkAlarmTimeValid(mSelectedDevice.getDeviceId(), mAlarmSetting);
                refreshValidState(result == 0 ? true : false);

            } else {
                int pos = data.getIntExtra("CAMERA_ITEM_INDEX", 0);
                String imagefile = data.getStringExtra("CAMERA_IMG_PATH");
                byte[] md5 = data.getByteArrayExtra("CAMERA_IMG_MD5");
                String thumnailfile = data.getStringExtra("THUMNAIL_IMG_PATH");
                byte[] thumnailmd5 = data.getByteArrayExtra("THUMNAIL_IMG_MD5");
                mAdapter.setPillImg(pos, imagefile, md5, thumnailfile, thumnailmd5);
            }
        }
    }

    /**
     * Holds one row's views. pos is reassigned on every bind, so the listeners made once in the
     * constructor always act on the row currently shown.
     */
    class MyViewHoler {
        public CircleImageView mPillsImg;
        public AutoCompleteTextView mPillsName;
        public TextView set_pills_item_name_fore;
        public TextView mPillsCount;
        public ImageView mPillsDelImg;
        public ScaleHeightRelativeLayout mPillRootView;
        public View mPillsDelImgMask;
        public int pos;

        public MyViewHoler(View root) {
            mPillsImg = (CircleImageView) root.findViewById(R.id.set_pills_item_image);
            mPillsName = (AutoCompleteTextView) root.findViewById(R.id.set_pills_item_name);
            set_pills_item_name_fore = (TextView) root.findViewById(R.id.set_pills_item_name_fore);
            // Tapping the name label switches it to the editable field. The spacer is then
            // enlarged and the list scrolled (100 ms), any pending hide is cancelled (100 ms), and
            // the keyboard is shown (200 ms).
            set_pills_item_name_fore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    set_pills_item_name_fore.setVisibility(View.GONE);
                    mPillsName.setVisibility(View.VISIBLE);
                    topScrollLocation(mPillsName);
                    scrollHandler.sendEmptyMessageDelayed(MSG_DISPAPER_ASSIST, 100);
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(MSG_REQUEST_INPUT, mPillsName), 200);
                }
            });
            mPillsName.setThreshold(1);//设置输入一个字母开始检索
            mPillsName.addTextChangedListener(new DrugTextWatcher(set_pills_item_name_fore, mPillsName)); //监听文本改变
            mPillsName.setAdapter(new ArrayAdapter<String>(root.getContext(), R.layout.simple_list_item_1)); //设置数据适配器
            mPillsName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the field loses focus while it is showing, the spacer collapses, the
                    // label returns, and the field is hidden 200 ms later. That hide is dropped if
                    // a MSG_DISPAPER_ASSIST message is handled first.
                    if (!hasFocus && set_pills_item_name_fore.getVisibility() != View.VISIBLE) {
                        activity_add_alarm__assist.getLayoutParams().height = 0;
                        set_pills_item_name_fore.setVisibility(View.VISIBLE);
                        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(MSG_SET_INVISIBLE_NEW, mPillsName), 200);
                    }
                }
            });


            mPillsCount = (TextView) root.findViewById(R.id.set_pills_item_count);
            mPillsDelImg = (ImageView) root.findViewById(R.id.set_pills_item_del_image);
            mPillsDelImgMask = root.findViewById(R.id.del_image_mask);
            mPillRootView = (ScaleHeightRelativeLayout) root.findViewById(R.id.set_alarm_pill_item);
            mPillsDelImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row height is animated to 0 over 300 ms, and the entry is removed only
                    // when the animation ends. removeItem requires more than one row, which is why
                    // the delete button is disabled when only one row remains.
                    ObjectAnimator va = ObjectAnimator.ofInt(mPillRootView, "layoutHeight", mPillRootView.getHeight(), 0);

                    va.setDuration(300);
                    va.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAdapter.removeItem(pos);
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
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String input = s.toString();
                    if (!TextUtils.isEmpty(input)) {
                        LogUtils.d(TAG, "afterTextChanged:" + pos + "|" + input);
                        mAdapter.setPillName(pos, input);
                        if (!mIsInputPillName) {
                            mIsInputPillName = true;
                            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MEDICINE_NAME);
                        }
                    }
                }
            });

            mPillsImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static flag blocks a second camera launch while one is already in
                    // progress. The row index travels in the intent and comes back in the result.
                    if (!CameraCaptureActivity.isCaptureActivity) {
                        CameraCaptureActivity.isCaptureActivity = true;
                        Intent intent = new Intent(SuperviseAlarmAddActivity.this, CameraCaptureActivity.class);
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
     * Message codes for scrollHandler. Each one is an independent delayed step, so the delays
     * chosen by the senders set their order.
     */
    private final int MSG_SCROLL_DOWN_NEW = 9;
    private final int MSG_REQUEST_FOCUS_NEW = 10;
    private final int MSG_SET_INVISIBLE_NEW = 99;
    private final int MSG_DISPAPER_ASSIST = 100;
    private final int MSG_REQUEST_INPUT = 11;
    private final int MSG_SCROLL_DOWN = 0;

    /**
     * Created with the activity, so the callbacks run on the thread that built the activity, where
     * touching the views is allowed. MSG_SCROLL_DOWN_NEW scrolls to the bottom and then places the
     * cursor at the end of the field.
     */
    Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL_DOWN:
                    mScrollLayout.fullScroll(View.FOCUS_DOWN);
                    break;
                case MSG_SCROLL_DOWN_NEW: {
                    EditText editText = (EditText) msg.obj;
                    mScrollLayout.fullScroll(View.FOCUS_DOWN);
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length());
                    break;
                }
                case MSG_REQUEST_FOCUS_NEW: {
                    EditText editText = (EditText) msg.obj;
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length());
                    break;
                }
                case MSG_REQUEST_INPUT:
                    SoftInputHelper.showSoftInput((EditText) msg.obj);
                    break;
                case MSG_SET_INVISIBLE_NEW: {
                    EditText editText = (EditText) msg.obj;
                    editText.setVisibility(View.INVISIBLE);
                    SoftInputHelper.hideSoftInput(editText);
                    mScrollLayout.requestLayout();
                    break;
                }
                case MSG_DISPAPER_ASSIST:
                    // 取消尚未执行的隐藏输入框消息
                    scrollHandler.removeMessages(MSG_SET_INVISIBLE_NEW);
                    break;
            }
            return false;
        }
    });

    /**
     * Backs the pill list. Row edits change the BoxAlarmDescEntity objects in place, and
     * getPillData exposes the same list that save and discard walk.
     */
    public class MyAdapter extends BaseAdapter {
        public boolean hasNewItem;
        private List<BoxAlarmDescEntity> mDataset = new ArrayList<BoxAlarmDescEntity>();

        List<BoxAlarmDescEntity> getPillData() {
            return mDataset;
        }

        public void update(List<BoxAlarmDescEntity> dataset) {
            // Copies the references into the adapter's own list, so the entities themselves are
            // shared with the source list.
            mDataset.clear();
            mDataset.addAll(dataset);
            notifyDataSetChanged();
        }

        public void addNewItem(BoxAlarmDescEntity item) {
            // Marks the next bind of the last row to play a scale-in animation; onBindViewHolder
            // clears the flag after it plays once.
            hasNewItem = true;
            mDataset.add(item);
            notifyDataSetChanged();
        }


        public void removeItem(int position) {
            // Camera photo files for the row are deleted before the entry is dropped from the
            // list.
            Assertion.Assert(mDataset.size() > 1 && position >= 0 && position < mDataset.size(), "remove error:" + position);
            BoxAlarmDescEntity entity = mDataset.get(position);
            if (entity.isCameraPhoto()) {
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.image_md5)));
                FileUtils.deleteFile(file);

                File thumbfile = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.thumbnail_md5)));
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

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MyViewHoler vh;
            if (view == null) {
                view = onCreateViewHolder(parent, position);
                vh = (MyViewHoler) view.getTag();
            } else {
                vh = (MyViewHoler) view.getTag();
                onViewRecycled(vh);
            }
            onBindViewHolder(vh, position);
            return view;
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

        public void onBindViewHolder(MyViewHoler vh, int i) {
            final BoxAlarmDescEntity alarm = mDataset.get(i);
            vh.pos = i;
            String imgurl = null;

            // With no thumbnail md5, a null URL is passed to the image loader together with
            // mOptions.
            if (!StringUtils.isEmpty(alarm.thumbnail_md5)) {
                imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(alarm.thumbnail_md5));
            }

            mImageloader.displayImage(imgurl, vh.mPillsImg, mOptions, null);
            vh.mPillsName.setText(alarm.desc);
            vh.set_pills_item_name_fore.setText(alarm.desc);
            Log.d("pills", alarm.pills_num + "");
            // Counts below 1 are shown as "0.5" and others as the truncated integer; 2.0 shows as
            // "2".
            String pillCount = "0.5";
            if (alarm.pills_num >= 1) {
                pillCount = (int) alarm.pills_num + "";
            }
            vh.mPillsCount.setText(getString(R.string.pill_amount, (pillCount)));

            // When only one row remains, its delete button is disabled and the mask is shown,
            // which keeps at least one pill row.
            if (getCount() == 1) {
                vh.mPillsDelImg.setEnabled(false);
                vh.mPillsDelImgMask.setVisibility(View.VISIBLE);
            } else {
                vh.mPillsDelImg.setEnabled(true);
                vh.mPillsDelImgMask.setVisibility(View.GONE);
            }
            if (hasNewItem && i == mDataset.size() - 1) {
                hasNewItem = false;
                ObjectAnimator va = ObjectAnimator.ofFloat(vh.mPillRootView, "scaleY", 0, 1);

                va.setDuration(200);
                va.start();
            }
        }


        public void setPillName(int position, String name) {
            BoxAlarmDescEntity entity = mDataset.get(position);
            entity.desc = name;
        }

        /**
         * A popup value of 0 means half a pill, so it is stored as 0.5; any other value is stored
         * as given.
         */
        public void setPillCount(int position, int count) {
            BoxAlarmDescEntity entity = mDataset.get(position);
            if (count == 0) {
                entity.pills_num = 0.5f;
            } else {
                entity.pills_num = count;
            }
            notifyDataSetChanged();

        }

        /**
         * Stores the captured image and thumbnail and flags the row as a camera photo, so discard
         * or delete will remove the files. The position must be within range and the image path
         * non-null.
         */
        public void setPillImg(int position, String imgpath, byte[] md5, String thumnail, byte[] thumnailmd5) {
            Assertion.Assert(position >= 0 && position < getCount(), "setPillImg: position is out of range");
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
     * Opening the slider hands the alarm entity to AlarmCustomActivity through GlobalStaticData,
     * together with the device type, and waits for its result. Closing it sets the rule back to
     * every day.
     */
    class SliderListener implements com.jalrafen.sdk.ui.widget.SlideSelector.SlideListener {
        @Override
        public void open() {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SLIDER, "Result", 1);
            updateRepetModeTextColor();

            GlobalStaticData.setBoxAlarmEntity(mAlarmSetting.getAlarm());
            Intent intent = IntentBuilder.create(SuperviseAlarmAddActivity.this, AlarmCustomActivity.class).toIntent();
            intent.putExtra("device_type", mSelectedDevice.getDeviceType());
            startActivityForResult(intent, REQUEST_CODE__ALARMCUSTOMACTIVITY);
        }

        @Override
        public void close() {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_SLIDER, "Result", 0);
            mAlarmSetting.getAlarm().setRepeatEveryDay();
            updateRepetModeTextColor();
        }
    }

    PopupNumSelect.OnNumberSelectedListener numSelectedListener = new PopupNumSelect.OnNumberSelectedListener() {
        @Override
        public void selected(final int num) {
            mAdapter.setPillCount(mpwCurrentIndex, num);
        }
    };

    /**
     * Switching devices re-evaluates whether the smart and super-long rows are shown. An
     * every-two-days rule on a seven-day box resets the switch to everyday, and the time is
     * checked again against the new device.
     */
    PopupDeviceSelect2.OnDeviceSelectedListener deviceSelectedListener = new PopupDeviceSelect2.OnDeviceSelectedListener() {
        @Override
        public void selected(final int position) {
            mSelectedDevice = deviceList.get(position);
            mDeviceName.setText(mSelectedDevice.getAlarmDeviceName(SuperviseAlarmAddActivity.this));
            mSmartModeLayout.setVisibility(mSelectedDevice.isAppVirtualBox() || !mSelectedDevice.isSmartMode() || mAlarmSetting.getAlarm().isAlarmModeBoxIntense() ? View.GONE : View.VISIBLE);
            mSupperLongLayout.setVisibility(mSelectedDevice.isAppVirtualBox() || (!mAlarmSetting.getAlarm().isAlarmModeBoxIntense() && mAlarmSetting.getAlarm().isAlarmModeBoxSmart()) ? View.GONE : View.VISIBLE);
            if (mAlarmSetting.getAlarm().isRepeatEveryTwoday() && mSelectedDevice.isSevenDayBox()) {
                mFrequnceSwitch.setState(false);
            }
            checkValidTime();
        }
    };

    /**
     * Rows still unedited are removed before the history entry's clone is appended, so picking
     * from history replaces blank rows. The i-- keeps the index on the element that slid into the
     * removed slot, and the later addNewItem refreshes the list.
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
            scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_DOWN, 300);
        }
    };

    private final int REQUEST_CODE__ALARMCUSTOMACTIVITY = 1;


    /**
     * Returns the view's y offset inside the scroll content: its window y minus the title bar and
     * status bar heights, plus the current scroll. For example, 900 − 150 − 60 + 200 = 890.
     */
    public int getStartDiff(View v) {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        final int statusBarHeight = frame.top;
        final int[] location = new int[2];
        v.getLocationInWindow(location);
        final int iEditTextY = location[1];
        return iEditTextY - mTitleLayout.getHeight() - statusBarHeight + mScrollLayout.getScrollY();
    }

    /**
     * Sets the spacer height to the field's offset plus the space left below the spacer in the
     * scroll view, so a later full scroll down can bring the field near the top. For example, with
     * a field offset of 890, a spacer offset of 1400 and a scroll height of 1000, the height is
     * 890 + (1000 − 1400) = 490.
     */
    private void topScrollLocation(AutoCompleteTextView mEditText) {
        int txttopSY = getStartDiff(mEditText);
        int bottomSY = getStartDiff(activity_add_alarm__assist);
        int scrollH = mScrollLayout.getHeight();
        int diff = scrollH - bottomSY;
        LogUtils.e(TAG, ",txttopSY:" + txttopSY + ",bottomSY:" + bottomSY + ",scrollH:" + scrollH + ",diff:" + diff + ",OutH:" + (txttopSY + diff));
        ViewGroup.LayoutParams params = activity_add_alarm__assist.getLayoutParams();
        params.height = txttopSY + diff;
        activity_add_alarm__assist.setLayoutParams(params);
        activity_add_alarm__assist.setVisibility(View.VISIBLE);
        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(MSG_SCROLL_DOWN_NEW, mEditText), 100);
    }

    /**
     * Copies the typed text to the row's label and fills the dropdown with drug names matching the
     * text (threshold 1). A null or empty query result returns early and keeps the previous
     * suggestions. The dropdown width is set to the field's width.
     */
    class DrugTextWatcher implements TextWatcher {
        protected TextView mEditTextFore;
        protected AutoCompleteTextView mEditText;

        public DrugTextWatcher(TextView mEditText, AutoCompleteTextView autoTextView) {
            this.mEditTextFore = mEditText;
            this.mEditText = autoTextView;
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                mEditTextFore.setText(mEditText.getText());
                List<DrugEntity> lstDrugEntity = BaseApplication.mQQCore.mDBDataController.queryDrugs(s + "");
                if (null != lstDrugEntity) {
                    LogUtils.e(TAG, "lstDrugEntity.size():" + lstDrugEntity.size());
                } else {
                    LogUtils.e(TAG, "lstDrugEntity==null");
                }
                if (null == lstDrugEntity || lstDrugEntity.isEmpty()) {
                    return;
                }
                mCurrEditText = mEditText;
                String[] names = new String[lstDrugEntity.size()];
                for (int i = 0; i < lstDrugEntity.size(); i++) {
                    names[i] = lstDrugEntity.get(i).name;
                }
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) mEditText.getAdapter();
                adapter.clear();
                adapter.addAll(names);
                LogUtils.e(TAG, "EditTextWidth:" + mEditText.getWidth() + ",DropDownWidth:" + mEditText.getDropDownWidth());
                mEditText.setDropDownWidth(mEditText.getWidth());
                LogUtils.e(TAG, "EditTextWidth:" + mEditText.getWidth() + ",DropDownWidth:" + mEditText.getDropDownWidth());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
