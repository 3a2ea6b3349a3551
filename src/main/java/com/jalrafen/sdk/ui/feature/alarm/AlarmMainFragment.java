/*
 * Shows the box alarms kept by the alarm manager in a pull-to-refresh list, with one warning
 * header above the rows. That header can report a timezone change, low battery, disconnected
 * devices or alarms still waiting to sync. Alarms are copied into mBoxAlarmList, which the inner
 * adapter reads on every call. Refreshes are set off by showing the fragment, Otto bus events,
 * socket command observers, the add screen's result and a pull gesture that reconnects all
 * devices. Header changes go through a main-looper handler: showHeader(int) posts a delayed
 * message, and doShowHeader builds the text and attaches the header view. currentHeaderWarnText
 * records whether that view is currently attached. The edit flag is shared by the toolbar left
 * button and every row.
 */
package com.jalrafen.sdk.ui.feature.alarm;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AlarmChangeEvent;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.memobox.MemoBoxAlarmManager;
import com.jalrafen.sdk.memobox.MemoBoxSendAlarmManager;
import com.jalrafen.sdk.memobox.bledevice.IConnectAllCallback;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmDataUpdateEvent;
import com.jalrafen.sdk.support.eventbus.event.AlarmNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.AlarmSentEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDeletedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceInfoUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.SUIObserverManager;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.net.tcp.socket.engine.SocketErrorConstant;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.widget.AlarmMainItemView;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmMainFragment extends BaseFragment {
    /**
     * Handler message codes. WHAT_UPDATE_HEADER carries the header type in arg1, and
     * WHAT_SMOOTH_SCROLL_TO_POSITION carries the target list position in arg1.
     */
    private static final int WHAT_UPDATE_HEADER = 1;
    private static final int WHAT_SMOOTH_SCROLL_TO_POSITION = 2;

    private static final String TAG = AlarmMainFragment.class.getSimpleName();
    /**
     * Header kinds sent as msg.arg1 of WHAT_UPDATE_HEADER and matched one by one in doShowHeader.
     */
    public static int HEADER_TYPE__DEVICE_DISCONNECTED = 1;
    public static int HEADER_TYPE__DEVICE_CONNECTING = 2;
    public static int HEADER_TYPE__DEVICE_LOW_BATTERY = 3;
    public static int HEADER_TYPE__TIMEZONE_CHANGE = 4;
    public static int HEADER_TYPE_ALARM_SYCN = 5;

    private MemoBoxAlarmManager mMemoBoxManager;

    private SUIObserverManager mObserverManger;

    protected WaterDropListView mBaseListView;
    private MyAlarmAdapter mAdapter;

    CircleImageView mAnimImage;
    ViewGroup mAlarmNoneLayout;
    TextView mAlarmNone;

    /**
     * Passed to every row in getView. The left button toggles it in the memo app, and it is
     * cleared when the list becomes empty, when an alarm change event arrives, or when the add
     * screen returns OK.
     */
    private boolean mEditStatus = false;

    private String bluetooth_connecting;
    private String bluetooth_disconnect;
    private String low_battery_device_tip;
    private String wait_synced;
    private String timezone_change;
    /**
     * Null means the header view is not attached to the list; any non-null value is the text
     * currently shown. Only doShowHeader sets it, and only hideHeader resets it to null.
     */
    private String currentHeaderWarnText = null;

    /* header data */
    View header;
    View mHeaderBgLayout;
    TextView mHeaderWarn;
    TextView mLowBatteryConfirm;
    /**
     * Reused by every sendStats call; both keys are overwritten each time, so no older value
     * survives.
     */
    HashMap<String, Object> freshAttributes = new HashMap<String, Object>();
    //刷新请求 -- true; 手机连接 -- false
    boolean mIsPullRefresh = false;
    long mPullTime;

    /**
     * Backing list for the adapter. updateAlarmListShow replaces the reference with the manager's
     * list, while onRefresh clears and refills the current one.
     */
    List<BoxAlarm> mBoxAlarmList = new ArrayList<BoxAlarm>();

    //  use for scroll
    int mNextAlarmPos;
    AlarmMainItemView mNextAlarmView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers are read once from the application-wide core; other methods in this class
        // also reach the core directly.
        mObserverManger = BaseApplication.mQQCore.mObserverManger;
        mMemoBoxManager = BaseApplication.mQQCore.mMemoBoxAlarmManager;
    }

    @Override
    protected int setLayoutInflaterID() {
        return R.layout.fragment_alarm;
    }

    @Override
    public void setToolbarLeftButton(int stringId, int rscId) {
        // Only the memo app keeps the caller's label (Edit or Done). Every other app always gets
        // Back, so setLeftTileText changes nothing visible there.
        if (SDKSetting.IS_MEMO_APP) {
            //appbrand use edit button
            super.setToolbarLeftButton(stringId, rscId);
        } else {
            //other app use back button
            super.setToolbarLeftButton(R.string.back, R.drawable.xlj_selector_back_btn);
        }
    }

    @Override
    protected void initView(View v) {
        mBaseListView = (WaterDropListView) v.findViewById(R.id.pull_refresh_list);
        mAnimImage = (CircleImageView) v.findViewById(R.id.anim_image);
        mAlarmNone = (TextView) v.findViewById(R.id.alarm_none);
        mAlarmNoneLayout = (ViewGroup) v.findViewById(R.id.alarm_none_layout);

        //header
        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_bluetooth, null);
        mHeaderBgLayout = header.findViewById(R.id.header_bg);
        mHeaderWarn = (TextView) header.findViewById(R.id.header_txt);
        mLowBatteryConfirm = (TextView) header.findViewById(R.id.ok);

        // set toolbar view
        setToolbarLeftButton(R.string.edit, 0);
        setToolbarRightButton(R.string.add, R.drawable.xlj_selector_add_btn);
        setToolbarTitle(R.string.tab_alarm);
    }

    @Override
    protected void initData() {
        mAdapter = new MyAlarmAdapter();
        mBaseListView.setAdapter(mAdapter);
        // Only pull-down refresh is used; onLoadMore below does nothing.
        mBaseListView.setPullLoadEnable(false);

        mBaseListView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
            @Override
            public void onRefresh() {

                // Marks the refresh as user-started so the connect-all callback sends statistics
                // exactly once for this pull.
                mIsPullRefresh = true;
                mPullTime = System.currentTimeMillis();

                // Reloads the rows from the manager right away, before any device reconnects.
                mBoxAlarmList.clear();
                mBoxAlarmList.addAll(mMemoBoxManager.getBoxAlarmList());
                mAdapter.notifyDataSetChanged();

                // Removes any warning for the length of the pull; onConnectAllFinished decides
                // afresh which header applies.
                if (currentHeaderWarnText != null) {
                    hideHeader(header);
                }

                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(new IConnectAllCallback() {
                    @Override
                    public void onConnectAllFinished() {

                        mBaseListView.stopRefresh(false, "");
                        /**
                         * pull to scroll to current alarm
                         */
                        uiHandler.removeMessages(WHAT_SMOOTH_SCROLL_TO_POSITION);
                        // arg1 = 0 scrolls to the very top of the list, which is the header
                        // whenever one is attached.
                        uiHandler.obtainMessage(WHAT_SMOOTH_SCROLL_TO_POSITION, 0, -1).sendToTarget();
                        updateListHeader();

                        // Result 1 means every device reconnected and 2 means at least one is
                        // still disconnected; entry 1 marks a pull refresh.
                        if (mIsPullRefresh) {
                            mIsPullRefresh = false;
                            sendStats(1,
                                    BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice().size() == 0 ? 1 : 2);
                        }

                        // Once reconnection is done, alarms not yet on a device are pushed to it.
                        BaseApplication.mQQCore.mMemoBoxDeviceManager.sendNoSyncedAlarmToDevice();
                    }
                });
            }

            @Override
            public void onLoadMore() {

            }
        });
    }


    /**
     * 更新基础闹钟也的HeaderView 更新事件
     * */
    protected void updateListHeader() {
        if (BaseApplication.mQQCore.mMemoBoxAlarmManager.isChangeTzOffset()) {
            showHeader(HEADER_TYPE__TIMEZONE_CHANGE);
        } else if (BaseApplication.mQQCore.mMemoBoxDeviceManager.needToNotifyLowBattery()) {
            showHeader(HEADER_TYPE__DEVICE_LOW_BATTERY);
        } else if (!BaseApplication.mQQCore.mMemoBoxDeviceManager.isConnectingAll() && BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice().size() > 0) {
            showHeader(HEADER_TYPE__DEVICE_DISCONNECTED);
        } else {
            if (currentHeaderWarnText != null) {
                hideHeader(header);
            }
            showHeader(HEADER_TYPE_ALARM_SYCN);
        }
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        // During a pull, header updates are left to the connect-all callback.
        if (!mIsPullRefresh) {
            updateListHeader();
        }
    }

    /**
     * Runs on the main looper, so header edits and scrolling happen on the UI thread whichever
     * thread posted them. Unknown codes fall through to normal dispatch.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_HEADER:
                    try {
                        doShowHeader(msg.arg1);
                    } catch (Exception e) {

                    }
                    break;
                case WHAT_SMOOTH_SCROLL_TO_POSITION:
                    try {
                        mBaseListView.smoothScrollToPosition(msg.arg1);
                    } catch (Exception e) {

                    }
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    };

    /**
     * Debounces header requests: any pending request is dropped and the new one runs 200 ms later.
     * Two calls within 200 ms, such as timezone then sync, show only the sync header.
     */
    private void showHeader(final int headerViewType) {
        uiHandler.removeMessages(WHAT_UPDATE_HEADER);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(WHAT_UPDATE_HEADER, headerViewType, -1), 200);
    }

    private void doShowHeader(final int headerViewType) {
        String newWarnText = "";

        // For connecting, the device hint follows the connecting text; for disconnected, the hint
        // comes first and the disconnect text follows. The OK button is hidden in both cases.
        if (headerViewType == HEADER_TYPE__DEVICE_CONNECTING) {
            newWarnText = bluetooth_connecting + MemoDeviceUtils.getDisconnectedInfoHint(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice());
            mLowBatteryConfirm.setVisibility(View.GONE);
        } else if (headerViewType == HEADER_TYPE__DEVICE_DISCONNECTED) {
            newWarnText = MemoDeviceUtils.getDisconnectedInfoHint(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice()) + bluetooth_disconnect;
            mLowBatteryConfirm.setVisibility(View.GONE);
        } else if (headerViewType == HEADER_TYPE__DEVICE_LOW_BATTERY) {
            // The "%s" placeholder in the low-battery text is replaced by the hint for low-battery
            // devices. Tapping OK turns off the low-battery flag and re-runs the header choice.
            newWarnText = low_battery_device_tip.replace("%s",
                    MemoDeviceUtils.getLowBatteryDevicesInfoHint(BaseApplication.mQQCore.mMemoBoxDeviceManager.getLowBatteryDevice()));
            mLowBatteryConfirm.setVisibility(View.VISIBLE);
            mLowBatteryConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.setNeedToNotifyLowBattery(false);
                    updateListHeader();
                }
            });
        } else if (headerViewType == HEADER_TYPE__TIMEZONE_CHANGE) {
            // Tapping OK updates the alarm timezone through the alarm manager, then re-runs the
            // header choice.
            newWarnText = timezone_change;
            mLowBatteryConfirm.setVisibility(View.VISIBLE);
            mLowBatteryConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseApplication.mQQCore.mMemoBoxAlarmManager.updateAlarmTz();
                    updateListHeader();
                }
            });
        } else if (headerViewType == HEADER_TYPE_ALARM_SYCN) {
            // While alarms are being sent, and when no device has unsynced alarms, it returns
            // without touching the header, so a header hidden just before stays hidden.
            if (MemoBoxSendAlarmManager.getInstance().isSending())
                return;
            String prefix = MemoDeviceUtils.getNoSyncedDevice(mBoxAlarmList, getActivity());
            if (StringUtils.isEmpty(prefix))
                return;

            newWarnText = prefix + wait_synced;
            mLowBatteryConfirm.setVisibility(View.GONE);
        }

        // Acts only when the text changes, so repeating the same header causes no new animation or
        // scroll. The view is attached only when currentHeaderWarnText is null, which keeps it
        // from being added twice. The 50 ms delayed scroll to position 0 brings the new warning
        // into view.
        if (!newWarnText.equals(currentHeaderWarnText)) {
            if (currentHeaderWarnText == null) {
                showHeader(header);
            }

            currentHeaderWarnText = newWarnText;
            mHeaderWarn.setText(currentHeaderWarnText);

            /** pull to scroll to current alarm */
            uiHandler.removeMessages(WHAT_SMOOTH_SCROLL_TO_POSITION);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(WHAT_SMOOTH_SCROLL_TO_POSITION, 0, -1), 50);
        }
    }

    /**
     * Resetting the text to null marks the header as detached, so the next doShowHeader adds it
     * again.
     */
    private void hideHeader(View view) {
        mBaseListView.removeHeaderView(view);
        currentHeaderWarnText = null;
    }

    /**
     * Adds the shared header view to the list and slides it in from the left; callers must make
     * sure it is not already attached.
     */
    private void showHeader(View view) {
        mBaseListView.addHeaderView(view);
        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_from_left);
        view.startAnimation(anim);
    }


    @Override
    public void onStart() {
        super.onStart();

        // getString needs an attached fragment. Until onStart has run with the fragment added,
        // these texts keep their field values.
        if (isAdded()) {
            updateString = getString(R.string.updated);
            bluetooth_connecting = getString(R.string.bluetooth_connecting2);
            bluetooth_disconnect = getString(R.string.bluetooth_disconnect2);
            low_battery_device_tip = getString(R.string.low_battery_device_tip2);
            timezone_change = getString(R.string.timezone_change);
            wait_synced = getString(R.string.waiting_synced);
        }
    }

    @Override
    public void showFragment() {
        AnaliticsEvents.trackEvent(AnaliticsEvents.CHECK_ALARM, "Entry", 1);
        stopRefresh();
        checkCancelEditStatus();

        updateListHeader();
        updateAlarmListShow(true);
    }

    @Override
    protected void hideFragment() {
        // Stops the add button's toolbar animation, which updateTitleBarAndBackground starts when
        // there are no alarms.
        stopToolbarRightTorus();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopToolbarRightTorus();
    }

    /**
     * Both registrations share one try block, so if the bus registration throws, the socket
     * observer is not registered either.
     */
    @Override
    protected void registerObserver() {
        try {
            EventBus.defaultBus().register(this);
            mObserverManger.registerObserver(boxSettingObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unRegisterObserver() {
        try {
            EventBus.defaultBus().unregister(this);
            mObserverManger.unRegisterObserver(boxSettingObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing outside edit mode; otherwise it restores the Edit label and redraws the rows
     * without delete controls.
     */
    private void checkCancelEditStatus() {
        if (mEditStatus) {
            mEditStatus = false;
            setLeftTileText();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setLeftTileText() {
        setToolbarLeftButton(mEditStatus ? R.string.done : R.string.edit, 0);
    }

    @Override
    public void onDebounceClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a successful add leaves edit mode; the new alarm itself reaches the list
        // through the bus and observer events.
        if (requestCode == IntentCodes.ADD_ALARM &&
                resultCode == Activity.RESULT_OK) {
            mEditStatus = false;
            setLeftTileText();
            mAdapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Observer updates may arrive off the main thread, so handling is moved onto the activity's UI
     * thread before any view is touched.
     */
    SUIObserver boxSettingObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleMessage(code, msg);
                }
            });
        }
    };

    /**
     * Routes on the command code inside the message. A successful download reloads and scrolls to
     * the next alarm, and an alarm-update event reloads without scrolling. Upload responses need
     * no UI change.
     */
    public void handleMessage(int code, UIMessage msg) {
        try {
            switch (msg.mCmdCode) {
                case JalrafenMessageCommon.Command.TN_CMD_UPLOAD_MEMOBOX_SETTING:
                    // means that alarm info has upload to server
                    handleUploadMemoBoxRsp(code, msg);
                    break;

                case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_MEMOBOX_SETTING:
                    handleDownloadMemoBoxRsp(code, msg);
                    break;

                case JalrafenMessageCommon.Command.TL_CMD_ALARM_UPDATE_EVT:
                    updateAlarmListShow(false);
                    break;
            }
        } catch (Exception e) {

        }
    }

    private String updateString = "";

    /**
     * entry tells where the refresh came from and result tells how it ended, as set by the
     * pull-refresh callback.
     */
    private void sendStats(int entry, int result) {
        freshAttributes.put(AnaliticsEvents.ATTR_ENTRY, entry);
        freshAttributes.put(AnaliticsEvents.ATTR_RESULT, result);

        AnaliticsEvents.trackEvent(AnaliticsEvents.D_REFRESH, freshAttributes);
    }

    private void stopRefresh() {
        if (mBaseListView != null) {
            mBaseListView.stopRefresh();
            mBaseListView.stopLoadMore();
        }
    }

    /**
     * Success needs both the transport code and the server return code in msg.code; any other pair
     * is only logged.
     */
    void handleDownloadMemoBoxRsp(int code, UIMessage msg) {
        if (code == SocketErrorConstant.NetErrorCode.success && msg.code == 0) {
            updateAlarmListShow(true);
        } else {
            Log.d(TAG, String.format("download error, code: %d, retcode: %d", code, msg.code));
        }
    }


    void handleUploadMemoBoxRsp(int code, UIMessage msg) {
        if (code == SocketErrorConstant.NetErrorCode.success && msg.code == 0) {
            // do nothing
        }
    }

    /**
     * Takes the manager's current list, switches between the list and the empty view, and redraws.
     * With isUpated true it also selects the next alarm. Header views count as list positions, so
     * the header count is added: alarm index 2 with one header gives selection 3.
     */
    protected void updateAlarmListShow(boolean isUpated) {
        mBoxAlarmList = mMemoBoxManager.getBoxAlarmList();
        updateTitleBarAndBackground();
        mAdapter.notifyDataSetChanged();

        if (isUpated) {
            mNextAlarmPos = getNextAlarmPosition(mBoxAlarmList);
            if (mNextAlarmPos >= 0) {
                mBaseListView.clearFocus();
                HandlerUtils.runUITask(new Runnable() {
                    @Override
                    public void run() {
                        mBaseListView.setSelection(mNextAlarmPos + mBaseListView.getHeaderViewsCount());
                    }
                });
            }
        }
    }


    /**
     * A non-empty list shows the rows and enables the Edit button. An empty list shows the "no
     * alarm" layout, starts the add-button animation, forces edit mode off and disables the left
     * button.
     */
    private void updateTitleBarAndBackground() {
        if (mBoxAlarmList.size() > 0) {// to edit state
            stopToolbarRightTorus();
            mAlarmNoneLayout.setVisibility(View.GONE);
            mBaseListView.setVisibility(View.VISIBLE);
            enableToolbarLeftButton(true);
            setLeftTileText();
        } else {// to "no alarm" state
            playToolbarRightTorus();
            mAlarmNoneLayout.setVisibility(View.VISIBLE);
            mBaseListView.setVisibility(View.GONE);
            mEditStatus = false;
            enableToolbarLeftButton(false);
            setToolbarLeftButton(R.string.edit, 0);
        }
    }

    /**
     * Returns the index of the first alarm equal to the manager's current alarm. It returns -1
     * when the manager has no current alarm or no entry matches.
     */
    int getNextAlarmPosition(List<BoxAlarm> boxAlarmList) {
        BoxAlarm nextAlarm = mMemoBoxManager.getCurrAlarm();
        if (nextAlarm != null) {
            int len = boxAlarmList.size();
            for (int i = 0; i < len; ++i) {
                BoxAlarm alarm = boxAlarmList.get(i);
                if (nextAlarm.equals(alarm)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    protected void onLeftButtonClicked() {
        if (SDKSetting.IS_MEMO_APP) {
            //appbrand use edit button
            mEditStatus = !mEditStatus;
            setLeftTileText();
            if (mEditStatus) {
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_EDIT_ALARM);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            //other app use back button
            getActivity().finish();
        }
    }

    @Override
    protected void onRightBtnClicked() {
        // With 64 or more alarms, it shows the alarm-count limit error instead of opening the add
        // screen. The add screen's result comes back in onActivityResult under ADD_ALARM.
        if (mAdapter.getCount() >= 64) {
            DialogUtils.alertDialg(getActivity(), RetCodes
                    .getRetString(JalrafenMessageCommon.RetCode.TN_RT_ALARM_NUM_LIMIT));
        } else {
            Intent lIntent = new Intent(getActivity(), AlarmAddActivity.class);
            startActivityForResult(lIntent, IntentCodes.ADD_ALARM);
        }
    }

    /**
     * Flies a 20 px blue dot from just above the tapped view to the horizontal middle of the
     * screen and then down to its bottom edge, over 500 ms. right_of_screen is half the screen
     * width. Example: width 1080 and start x 900 give split 180, so x goes 900, 720 at 30%, 630 at
     * 60% and 540 at the end. Meanwhile y rises by two 15 dp hops at 30%, comes back at 60% and
     * ends at the screen height.
     */
    private void optionClickAnimation(View taken_skip) {
        mAnimImage.getLayoutParams().width = 20;
        mAnimImage.getLayoutParams().height = 20;
        mAnimImage.requestLayout();
        mAnimImage.setImageBitmap(BitmapUtils.getColorBitmap(getActivity().getResources().getColor(
                R.color.basic_blue_bright)));
        mAnimImage.setVisibility(View.VISIBLE);

        int[] loc = new int[2];
        taken_skip.getLocationInWindow(loc);
        long anim_show_time = 500L;
        int right_of_screen = ScreenUtils
                .screenDisplayMetrics(getActivity()).widthPixels
                / 2;
        int startX = loc[0] + taken_skip.getWidth() / 2;
        int startY = loc[1] - taken_skip.getHeight();
        int split = (startX - right_of_screen) / 2;
        int hopHeight = ScreenUtils.getDipValue(
                BaseApplication.getContext(), 15);

        Keyframe kfx0 = Keyframe.ofFloat(0, startX);
        Keyframe kfx1 = Keyframe.ofFloat(0.3f, startX - split);
        Keyframe kfx2 = Keyframe.ofFloat(0.6f, split / 2
                + right_of_screen);
        Keyframe kfx3 = Keyframe.ofFloat(1f, right_of_screen);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe("x",
                kfx0, kfx1, kfx2, kfx3);

        Keyframe kfy0 = Keyframe.ofFloat(0, startY);
        Keyframe kfy1 = Keyframe.ofFloat(0.3f, startY - 2 * hopHeight);
        Keyframe kfy2 = Keyframe.ofFloat(0.6f, startY);
        Keyframe kfy3 = Keyframe.ofFloat(1, ScreenUtils.screenDisplayMetrics(
                getActivity()).heightPixels);

        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("y",
                kfy0, kfy1, kfy2, kfy3);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                mAnimImage, pvhX, pvhY);
        animator.setDuration(anim_show_time);

        animator.start();
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimImage.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    @Subscribe
    public void on(AlarmChangeEvent event) {
        mEditStatus = false;
        setToolbarLeftButton(R.string.edit, 0);
        updateAlarmListShow(false);
    }

    @Subscribe
    public void on(AlarmNotifyEvent event) {
        HandlerUtils.runUITask(new Runnable() {
            @Override
            public void run() {
                updateAlarmListShow(false);
            }
        }, 1000);
    }

    @Subscribe
    public void on(AlarmSentEvent event) {
        updateAlarmListShow(false);
        updateListHeader();
    }

    @Subscribe
    public void on(DeviceInfoUpdateEvent event) {
        updateListHeader();
    }

    @Subscribe
    public void on(DeviceDeletedEvent event) {
        showFragment();
    }

    /**
     * Reads the fragment's mBoxAlarmList on every call, so replacing that field and calling
     * notifyDataSetChanged is enough to show new data.
     */
    class MyAlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBoxAlarmList.size();
        }

        @Override
        public Object getItem(int position) {
            Assertion.Assert(position >= 0, "postion error");
            return mBoxAlarmList.get(position);

        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmMainItemView item = null;
            // New rows get the shared click listener once; recycled rows keep the listener they
            // already have and are only rebound to the alarm.
            if (convertView == null) {
                item = new AlarmMainItemView(getActivity());
                item.setTakenListerner(mItemClickListener);
            } else {
                item = (AlarmMainItemView) convertView;
            }

            BoxAlarm alarm = mBoxAlarmList.get(position);
            item.update(alarm, mEditStatus);
            // Remembers the row view last bound to the next-alarm index.
            if (position == mNextAlarmPos) {
                mNextAlarmView = item;
            }

            return item;
        }
    }

    /**
     * Row actions. Both skip and taken push alarms to the server and send event code 32100 only
     * when a supervising friend exists, then play the fly-off animation.
     */
    AlarmMainItemView.ItemClickListener mItemClickListener = new AlarmMainItemView.ItemClickListener() {
        @Override
        public void deleteItem() {
        }

        @Override
        public void skip(View view) {
            if (BaseApplication.mQQCore.mMemoBoxSuperviseManager
                    .isHasSuperviseFriend()) {
                mMemoBoxManager.syncAlarmToServer();
                mMemoBoxManager.sendEvent(32100);
            }

            optionClickAnimation(view);

            // Only skip posts an AlarmDataUpdateEvent on the bus; taken does not.
            EventBus.defaultBus().post(new AlarmDataUpdateEvent());
        }

        @Override
        public void taken(View view) {
            if (BaseApplication.mQQCore.mMemoBoxSuperviseManager
                    .isHasSuperviseFriend()) {
                mMemoBoxManager.syncAlarmToServer();
                mMemoBoxManager.sendEvent(32100);
            }

            optionClickAnimation(view);
        }

        @Override
        public void refresh() {
            // Lets a row ask for a redraw of the whole list.
            mAdapter.notifyDataSetChanged();
        }

    };


}
