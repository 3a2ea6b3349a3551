package com.jalrafen.sdk.ui.feature.record;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxRecordManager;
import com.jalrafen.sdk.memobox.bledevice.IConnectAllCallback;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.RecordChangeEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.net.tcp.socket.engine.SocketErrorConstant;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.feature.alarm.AlarmMainFragment;
import com.jalrafen.sdk.ui.widget.interfaces.ScrollToPositionListener;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records tab. It lists box records and shows at most one warning header at a time, chosen by
 * priority in checkPopupType().
 */
public class RecordFragment extends BaseFragment {
    private static final String TAG = RecordFragment.class.getSimpleName();

    private RecordAdapter mRecordAdapter;
    List<BoxRecord> mRecordList = new ArrayList<BoxRecord>();
    View header;
    View headerGuestMode;
    View mHeaderBgLayout;
    TextView mHeaderWarn;
    TextView mLowBatteryConfirm;
    private MemoBoxRecordManager mRecordManager;
    TextView mRecordNone;
    ViewGroup mArrowLayout;
    private WaterDropListView mListView;
    Map<String,Object> freshAttributes = new HashMap<>();
    long mPullTime;
    boolean mIsPullRefresh = false;
    /**
     * Adapter positions do not count list headers, so the header count is added, e.g. one header
     * and pos 3 scrolls to list row 4.
     */
    ScrollToPositionListener mScrollListenern = new ScrollToPositionListener() {
        @Override
        public void scrollToPosition(int pos) {
            mListView.smoothScrollToPosition(mListView.getHeaderViewsCount() + pos);
        }
    };
    private String bluetooth_disconnect;
    private String low_battery_device_tip;
    private String unread_count;
    private boolean mHasMore = true;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mRecordManager = BaseApplication.mQQCore.mMemoBoxRecordManager;
    }

    protected int setLayoutInflaterID() {
        return R.layout.main_tab_record;
    }

    protected void initView(View view) {
        setToolbarTitle(R.string.tab_records);
        setToolbarRightButton(0, 0);
        setToolbarLeftButtonVisibility(View.GONE);
        mListView = (WaterDropListView) view.findViewById(R.id.main_records_container);
        mRecordNone = (TextView) view.findViewById(R.id.records_none);
        mArrowLayout = (ViewGroup) view.findViewById(R.id.arrow_layout);
        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_bluetooth, null);
        mHeaderBgLayout = header.findViewById(R.id.header_bg);
        mHeaderWarn = (TextView) header.findViewById(R.id.header_txt);
        mLowBatteryConfirm = (TextView) header.findViewById(R.id.ok);
        headerGuestMode = LayoutInflater.from(getActivity()).inflate(R.layout.header_guestmode, null);
        headerGuestMode.findViewById(R.id.header_bg).setOnClickListener(this);
        mHeaderBgLayout.setOnClickListener(this);
        mLowBatteryConfirm.setOnClickListener(this);
        // Indents the empty-list arrow by a sixth of the screen width, e.g. 180 px on a 1080 px
        // wide screen.
        mArrowLayout.setPadding(ScreenUtils.screenDisplayMetrics(getActivity()).widthPixels / 6, 0, 0, 0);
        if (!SDKSetting.IS_MEMO_APP) {
            setToolbarLeftButton(R.string.back, R.drawable.xlj_selector_back_btn);
        }
    }

    protected void initData() {
        initString();
        mRecordAdapter = new RecordAdapter(getActivity(), mScrollListenern, Constants.RECORD_FRAGMENT);
        mListView.setPullLoadEnable(false);
        mListView.setAdapter(mRecordAdapter);
        mListView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
            public void onRefresh() {
                // Set before connecting so connection events arriving during the pull do not
                // re-pick the header (see on(DeviceConnectionStateChangedEvent)). It also gates
                // the single stats report below.
                mIsPullRefresh = true;
                mPullTime = System.currentTimeMillis();
                // The header stays hidden while refreshing. showHeader() also refuses to show one
                // while the list is refreshing.
                hideHeader(header);
                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(new IConnectAllCallback() {
                    @Override
                    public void onConnectAllFinished() {
                        stopRefresh();
                        checkPopupType();
                        // Checked and cleared together so each pull sends exactly one D_REFRESH
                        // event.
                        if (mIsPullRefresh) {
                            mIsPullRefresh = false;
                            // entry 2 = pull-down; result 1 when every device is connected, else 0
                            sendStats(2,
                                    BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice().size() == 0 ?
                                            1 : 0);
                        }
                    }
                });
            }

            public void onLoadMore() {
                // mHasMore is cleared only by a failed record download, in mSUIObserver. After
                // that, load-more only stops the spinner.
                if (!mHasMore)
                    stopRefresh();
                else {
                    // With no records there is no oldest one to page back from, so the newest are
                    // fetched instead.
                    if (mRecordList.size() > 0)
                        mRecordManager.loadRemoteOlder();
                    else
                        mRecordManager.loadRemoteNewer();
                }
            }
        });
    }

    private void initString() {
        // getString() needs an attached fragment. If it is not attached, the three strings stay
        // null.
        if (isAdded()) {
            bluetooth_disconnect = getString(R.string.bluetooth_disconnect2);
            low_battery_device_tip = getString(R.string.low_battery_device_tip2);
            unread_count = getString(R.string.unread_count2);
        }
    }

    /**
     * Priority, first match wins: guest mode, unread missed or skipped, other unread, low battery,
     * then disconnected devices. Disconnected is shown only once a connect-all pass has finished.
     * Otherwise every header is removed.
     */
    private void checkPopupType() {
        if (BaseApplication.mQQCore.isGuestMode()) {
            hideHeader(header);
            mListView.addHeaderView(headerGuestMode);
            animHeader(headerGuestMode);
        } else if (BaseApplication.mQQCore.mMemoBoxRecordManager.needToNotifyUnreadMissedOrSkipRecord()) {
            showMissedOrSkipHeader(BaseApplication.mQQCore.mMemoBoxRecordManager.getUnreadMissedOrSkipRecordCount());
        } else if (BaseApplication.mQQCore.mMemoBoxRecordManager.needToNotifyRealUnreadRecord()) {
            showUnreadHeader(BaseApplication.mQQCore.mMemoBoxRecordManager.getRealUnreadRecordCount());
        } else if (BaseApplication.mQQCore.mMemoBoxDeviceManager.needToNotifyLowBattery()) {
            showHeader(AlarmMainFragment.HEADER_TYPE__DEVICE_LOW_BATTERY);
        } else if (!BaseApplication.mQQCore.mMemoBoxDeviceManager.isConnectingAll() && (BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice().size() > 0)) {
            showHeader(AlarmMainFragment.HEADER_TYPE__DEVICE_DISCONNECTED);
        } else {
            hideHeader(header);
        }
    }

    /**
     * Both device headers share the red background. Only low battery shows the OK button.
     */
    private void showHeader(int type) {
        if (mListView.isRefreshing()) {
            hideHeader(header);
        } else {
            mHeaderBgLayout.setBackgroundResource(R.drawable.cell_warn_red);
            if (type == AlarmMainFragment.HEADER_TYPE__DEVICE_DISCONNECTED) {
                mHeaderWarn.setText(MemoDeviceUtils.getDisconnectedInfoHint(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDisconnectedDevice()) + bluetooth_disconnect);
                mLowBatteryConfirm.setVisibility(View.GONE);
            } else {
                // The "%s" in the tip is replaced literally with the device hint. String.format is
                // not used.
                mHeaderWarn.setText(low_battery_device_tip.replace("%s", MemoDeviceUtils.getLowBatteryDevicesInfoHint(BaseApplication.mQQCore.mMemoBoxDeviceManager.getLowBatteryDevice())));
                mLowBatteryConfirm.setVisibility(View.VISIBLE);
                // This replaces the click listener set in initView, so OK here clears the
                // low-battery flag and re-checks. The next header in priority order then shows.
                mLowBatteryConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseApplication.mQQCore.mMemoBoxDeviceManager.setNeedToNotifyLowBattery(false);
                        checkPopupType();
                    }
                });
            }
            // Removing first keeps the same view from being added as a header twice.
            hideHeader(header);
            mListView.addHeaderView(header);
            animHeader(header);
        }
    }

    /**
     * Always removes the guest header as well, so switching header types never leaves two stacked.
     */
    private void hideHeader(View header) {
        mListView.removeHeaderView(headerGuestMode);
        mListView.removeHeaderView(header);
    }

    private void showMissedOrSkipHeader(int count) {
        showUnreadHeader(count, true);
    }

    private void showUnreadHeader(int count) {
        showUnreadHeader(count, false);
    }

    /**
     * Missed or skipped records get a red header with OK and stay until dismissed. Other unread
     * get a green header with no button, and it leaves by itself.
     */
    private void showUnreadHeader(int count, final boolean isOnlyUnreadMissOrSkip) {
        if (isOnlyUnreadMissOrSkip) {
            mHeaderWarn.setText(count + unread_count);
            mHeaderBgLayout.setBackgroundResource(R.drawable.cell_warn_red);
            mLowBatteryConfirm.setVisibility(View.VISIBLE);
        } else {
            mHeaderWarn.setText(count + unread_count);
            mHeaderBgLayout.setBackgroundResource(R.drawable.cell_warn_green);
            mLowBatteryConfirm.setVisibility(View.GONE);
        }
        hideHeader(header);
        mListView.addHeaderView(header);
        animHeader(header);
        // Scrolls to the top so the newly added header is visible.
        mListView.smoothScrollToPositionFromTop(0, 0);
        // After 2000 ms the header slides out. The Handler uses the calling thread's looper.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    Animation slideout = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.slide_out_to_left);
                    slideout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Only the green header re-checks after sliding out, letting a
                            // lower-priority header appear. The red one stays hidden by fillAfter
                            // until OK is pressed.
                            if (!isOnlyUnreadMissOrSkip && !BaseApplication.mQQCore.isGuestMode())
                                checkPopupType();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    slideout.setFillAfter(true);
                    header.startAnimation(slideout);
                } catch (Exception e) {
                }
                return false;
            }
        }).sendEmptyMessageDelayed(0, 2000);
    }

    private void animHeader(View header) {
        Animation slidein = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_from_left);
        header.startAnimation(slidein);
    }

    private void refreshData() {
        mRecordList = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList();
        // An empty list shows the placeholder and arrow and hides the list itself.
        mRecordNone.setVisibility((mRecordList.size() > 0) ? View.GONE : View.VISIBLE);
        mArrowLayout.setVisibility((mRecordList.size() > 0) ? View.GONE : View.VISIBLE);
        mListView.setVisibility((mRecordList.size() > 0) ? View.VISIBLE : View.GONE);
        // Null until initData() runs, since events can arrive before it.
        if (mRecordAdapter != null) {
            mRecordAdapter.refreshSelfData();
            mRecordAdapter.checkFirstGroup();
            mRecordAdapter.notifyDataSetChanged();
        }
        checkPopupType();
    }

    @Override
    public void showFragment() {
        AnaliticsEvents.trackEvent(AnaliticsEvents.CHECK_RECORD, "Entry", 1);
        BaseApplication.mQQCore.mMemoBoxAlarmManager.checkMissedPills();
        stopRefresh();
        refreshData();
        mRecordAdapter.checkShowFirstUnreadAnim();
    }

    @Override
    protected void hideFragment() {
        // Leaving the tab marks every record read, so the unread headers count only records that
        // arrive after this.
        mRecordManager.setAllRecordIsRead();
    }

    @Override
    protected void registerObserver() {
        EventBus.defaultBus().register(this);
        try {
            BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unRegisterObserver() {
        // On shutdown, observer failures are only logged, the same as at registration.
        super.unRegisterObserver();
        EventBus.defaultBus().unregister(this);
        try {
            BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRightBtnClicked() {
    }

    @Override
    protected void onLeftButtonClicked() {
        super.onLeftButtonClicked();
        if (!SDKSetting.IS_MEMO_APP) {
            getActivity().finish();
        }
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        // Reached for the unread missed/skipped header, whose OK still uses this listener. Hiding
        // and re-checking moves on to the next header.
        if (id == R.id.ok) {
            hideHeader(header);
            checkPopupType();
            mRecordAdapter.notifyDataSetChanged();
        } else if (id == R.id.header_bg) {
            BaseApplication.mQQCore.isGuestModeToLogin(this);
        }
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        // During a pull, onConnectAllFinished picks the header once all connections finish.
        if (!mIsPullRefresh) {
            checkPopupType();
        }
    }

    @Subscribe
    public void on(RecordChangeEvent event) {
        refreshData();
    }

    private void stopRefresh() {
        if (mListView != null) {
            mListView.stopRefresh();
            mListView.stopLoadMore();
        }
    }

    @Subscribe
    public void on(com.jalrafen.sdk.core.app.RecordChangeEvent event) {
        // Only events flagged as changed trigger a reload, e.g. the one posted by
        // RecordTakenActivity.
        if (event.isChanged) {
            refreshData();
        }
    }

    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int retCode, final UIMessage msg) {
            super.onUpdate(retCode, msg);
            LogUtils.i(TAG, String.format("onUpdate: cmd %d ret %d", msg.mCmdCode, retCode));
            // onUpdate is not assumed to run on the UI thread. getActivity() must be non-null
            // here.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 141: record download command
                    if (msg.code != 0 && msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_RECORD_LOG) {
                        if (msg.obj != null) {
                            // parseBoolean gives true only for "true", ignoring case. Any other
                            // value ends paging. A null obj keeps the previous value.
                            mHasMore = Boolean.parseBoolean(msg.obj.toString());
                        }
                        stopRefresh();
                    } else {
                        switch (msg.mCmdCode) {
                            case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_RECORD_LOG:
                                handleBoxRecordDownload(retCode, msg);
                                break;
                        }
                    }
                }
            });
        }
    };

    private void handleBoxRecordDownload(int retCode, UIMessage msgResponse) {
        // A reload happens only when both codes report success. Failures are just logged.
        if (retCode != SocketErrorConstant.NetErrorCode.success || msgResponse.code != 0) {
            LogUtils.d(TAG,String.format("DownloadRecordLog error: code: %d, retcode: %d",retCode, msgResponse.code));
        } else {
            refreshData();
        }
    }

    private void sendStats(int entry, int result) {
        // The shared map is reused, and both keys are overwritten on each call.
        freshAttributes.put(AnaliticsEvents.ATTR_ENTRY, entry);
        freshAttributes.put(AnaliticsEvents.ATTR_RESULT, result);
        AnaliticsEvents.trackEvent(AnaliticsEvents.D_REFRESH,freshAttributes);
    }
}
