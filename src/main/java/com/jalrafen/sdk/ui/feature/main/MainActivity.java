/*
 * Runs the app's main tabbed screen: three tab views on a custom tab widget map onto six lazily
 * created fragments, and the account identity shifts the index by three so a remote manager gets
 * the supervise fragments. The launch intent, in initData, and later intents, via onNewIntent, are
 * routed by action either to another activity or to a tab. Handlers on the event bus, registered
 * in onCreate and unregistered in onDestroy, refresh the missed-record popup and the dot on the
 * third tab. Start, resume and activity-result hooks ask for Bluetooth when real devices exist and
 * push all alarms to devices once, guarded by a shared first-init flag.
 */
package com.jalrafen.sdk.ui.feature.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.QQCore;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxMessageManager;
import com.jalrafen.sdk.memobox.MemoBoxSendAlarmManager;
import com.jalrafen.sdk.support.data.push.PushJsonDataInfo;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AddFriendEvent;
import com.jalrafen.sdk.support.eventbus.event.AlarmDataUpdateEvent;
import com.jalrafen.sdk.support.eventbus.event.FeedbackNewReplyEvent;
import com.jalrafen.sdk.support.eventbus.event.IdentityChangeEvent;
import com.jalrafen.sdk.support.eventbus.event.RefillNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.SuperviseNotifyEvent;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.common.DialogActivity;
import com.jalrafen.sdk.ui.feature.alarm.AlarmMainFragment;
import com.jalrafen.sdk.ui.feature.device.more.RefillReminderActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilyActivity;
import com.jalrafen.sdk.ui.feature.main.more.AdminMoreFragment;
import com.jalrafen.sdk.ui.feature.main.more.SettingFragment;
import com.jalrafen.sdk.ui.feature.message.MessageActivity;
import com.jalrafen.sdk.ui.feature.record.RecordFragment;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseAlarmFragment;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseRecordFragment;
import com.jalrafen.sdk.ui.feature.supervise.add.WatiAcceptGPRSActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.ColorPoint;
import com.jalrafen.sdk.ui.widget.CustomTabWidget;
import com.jalrafen.sdk.ui.widget.PopupNewRecord;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.GsonUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.NotificationUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;

/**
 * Holds the tab state and implements the tab widget's selection callback, which every tab switch
 * here goes through.
 */
public class MainActivity extends BaseActivity implements CustomTabWidget.OnTabSelectionChanged {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private CustomTabWidget mCustomTabWidget = null;

    /**
     * These tab views are filled by initTabWidgetData; initData hides the points right away, so
     * the views must be bound before initData runs.
     */
    public ImageView mAlarmImage, mRecordImage, mMoreImage;
    public ColorPoint mAlarmPoint, mRecordPoint, mMorePoint;
    public TextView mAlarmText, mRecordText, mMoreText;
    private FragmentManager fragmentManager;
    /**
     * Null until the first showFragment call; initData uses that to tell whether intent handling
     * has already picked a tab.
     */
    private BaseFragment showingFragment;
    /**
     * Slots 0 to 2 hold the regular tabs and slots 3 to 5 the remote-manager tabs; each slot is
     * created on first use and then reused.
     */
    private BaseFragment[] fragments = new BaseFragment[6];

    public PopupNewRecord mNewRecordTip;
    /**
     * Gets the same text as the popup so its measured size can be used to place the popup.
     */
    private TextView ghostNewRecordTip;
    /**
     * Set only inside the delayed task of showPopupRecordTip, so it holds the count read when that
     * task last ran.
     */
    private int mUnReadNum;

    /**
     * Routed by handlerIntent to the third tab, just like the "delete_device" action.
     */
    public static final String ACTION_ADD_BOX_WITH_GUIDE = MainActivity.class.getName() + ".action.ADD_BOX_WITH_GUIDE";

    /**
     * Builds an intent whose action handlerIntent will act on when the activity is created or
     * receives it.
     */
    public static Intent newIntent(Context context, String targetAction) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(targetAction);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes the @Subscribe methods below; the matching unregister is in onDestroy.
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.main_tab, false);
    }

    @Override
    protected void setToolbarView() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The proxy is optional, so the check runs only when one is supplied.
        final InnerProxy.IEmuiProxy iEmuiProxy = BaseApplication.app.getInnerProxy().getEmuiProxy();
        if (iEmuiProxy != null) {
            iEmuiProxy.isConnectHWClient();
        }
        // Prompts only if BLE is supported, at least one real device is known and Bluetooth is
        // off; the request runs 1000 ms later on the UI thread, and its result comes back through
        // onActivityResult.
        if (BluetoothUtils.isSupportBle()) {
            int deviceNumber = BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllRealDevices().size();
            if (deviceNumber > 0 && !BluetoothUtils.isEnabled(MainActivity.this)) {
                HandlerUtils.runUITask(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothUtils.enabledBluetoothForResult(MainActivity.this);
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPopupRecordTip();
        NotificationUtils.doHideNotification();
        // Version info is consumed once: after the dialog is shown it is cleared, so the next
        // resume does not show it again.
        if (BaseApplication.mQQCore.getAppVersionInfo() != null) {
            showNewAppVersionDialog(BaseApplication.mQQCore.getAppVersionInfo().getDescription(),
                    BaseApplication.mQQCore.getAppVersionInfo().getDownloadUrl());
            BaseApplication.mQQCore.setAppVersionInfo(null);
        }

        if (BluetoothUtils.isSupportBle() && BluetoothUtils.isEnabled(this)) {
            // The flag is cleared before sending so the alarms go out only once; onActivityResult
            // uses the same flag, so whichever path sees Bluetooth enabled first does the send.
            if (MemoBoxSendAlarmManager.getInstance().isFirstInit()) {
                MemoBoxSendAlarmManager.getInstance().setFirstInit(false);
                BaseApplication.mQQCore.mMemoBoxDeviceManager.sendAllAlarmToDevice();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so any later getIntent call sees this one, not the launch
        // intent.
        setIntent(intent);
        handlerIntent(intent, false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown so no event reaches a destroyed activity.
        EventBus.defaultBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initView() {
        mCustomTabWidget = (CustomTabWidget) findViewById(R.id.main_custom_tabwidget);
        ghostNewRecordTip = (TextView) findViewById(R.id.ghost_once);
        // The activity itself receives tab clicks through onTabSelectionChanged.
        mCustomTabWidget.setTabSelectionListener(this);
        initTabWidgetData();
    }

    @Override
    protected void initData() {
        fragmentManager = getFragmentManager();
        mNewRecordTip = new PopupNewRecord(this);

        // All dots start hidden; only checkUnread turns the third tab's dot on later.
        mAlarmPoint.setVisibility(View.GONE);
        mRecordPoint.setVisibility(View.GONE);
        mMorePoint.setVisibility(View.GONE);

        Intent intent = getIntent();
        // isInit is true here. A message notification then opens FamilyActivity whatever its type,
        // and the tab is not reset to the first tab.
        handlerIntent(intent, true);
        // Uses the cached coupon entry from preferences first, then asks the market manager for
        // fresh user config.
        getCouponEntryInfo();
        // Guest accounts skip loading friends from the server.
        if (!QQCore.isGuestMode()) {
            BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
        }

        final InnerProxy.IEmuiProxy iEmuiProxy = BaseApplication.app.getInnerProxy().getEmuiProxy();
        if (null != iEmuiProxy) {
            iEmuiProxy.isUpdateHWPush(this);
        }
        // Selects the first tab after intent handling unless the intent already chose one, so the
        // identity offset decides which fragment is shown first.
        if (showingFragment == null) {
            onTabSelectionChanged(0, true);
        }

        InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
        // The setting proxy is optional, so the KF5 UI config is set up only when it exists.
        if (null != settingProxy) {
            settingProxy.initKF5UiConfig(getApplicationContext());
        }
    }

    /**
     * Binds the point, image and text of tab views 0, 1 and 2, then sets their icons and labels;
     * the tab widget must already be found in initView.
     */
    private void initTabWidgetData() {
        mAlarmPoint = (ColorPoint) mCustomTabWidget.getChildTabViewAt(0).findViewById(R.id.point);
        mRecordPoint = (ColorPoint) mCustomTabWidget.getChildTabViewAt(1).findViewById(R.id.point);
        mMorePoint = (ColorPoint) mCustomTabWidget.getChildTabViewAt(2).findViewById(R.id.point);

        mAlarmImage = (ImageView) mCustomTabWidget.getChildTabViewAt(0).findViewById(R.id.image);
        mRecordImage = (ImageView) mCustomTabWidget.getChildTabViewAt(1).findViewById(R.id.image);
        mMoreImage = (ImageView) mCustomTabWidget.getChildTabViewAt(2).findViewById(R.id.image);

        mAlarmImage.setImageResource(R.drawable.xlj_selector_tab_img_alarm);
        mRecordImage.setImageResource(R.drawable.xlj_selector_tab_img_recorders);
        mMoreImage.setImageResource(R.drawable.xlj_selector_tab_img_more);

        mAlarmText = (TextView) mCustomTabWidget.getChildTabViewAt(0).findViewById(R.id.text);
        mRecordText = (TextView) mCustomTabWidget.getChildTabViewAt(1).findViewById(R.id.text);
        mMoreText = (TextView) mCustomTabWidget.getChildTabViewAt(2).findViewById(R.id.text);

        mAlarmText.setText(R.string.tab_alarm);
        mRecordText.setText(R.string.tab_records);
        mMoreText.setText(R.string.tab_more);
    }

    /**
     * Does nothing when the target is already showing. Otherwise one transaction adds the fragment
     * on first use, hides the current one and shows the target, and state loss is allowed so a
     * switch from an event or a new intent works after state is saved.
     */
    private void showFragment(int position) {
        if ((showingFragment == null) || (fragments[position] != showingFragment)) {
            if (fragmentManager == null) {
                fragmentManager = getFragmentManager();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragments[position] == null) {
                fragments[position] = newInstanceFragment(position);
                fragmentTransaction.add(R.id.main_framelayout, fragments[position]);
            }
            if (showingFragment != null) {
                fragmentTransaction.hide(showingFragment);
            }
            fragmentTransaction.show(fragments[position]);
            fragmentTransaction.commitAllowingStateLoss();
            showingFragment = fragments[position];
            // Maps positions 3 to 5 back to tabs 0 to 2; for example position 4 highlights tab 1.
            mCustomTabWidget.setCurrentTab(position % 3);
        }
    }

    /**
     * Creates each fragment by reflection with its no-argument constructor; the result is null if
     * creation throws or the position is outside 0 to 5.
     */
    private BaseFragment newInstanceFragment(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                try {
                    fragment = AlarmMainFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    fragment = RecordFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    fragment = SettingFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    fragment = SuperviseAlarmFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    fragment = SuperviseRecordFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    fragment = AdminMoreFragment.class.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return fragment;
    }

    @Override
    public void onDebounceClick(View v) {
    }

    @Override
    public void onTabSelectionChanged(int tabIndex, boolean clicked) {
        // The identity is read on every call, so after a switch to remote manager tab 1 resolves
        // to position 4 (SuperviseRecordFragment) and tab 2 to position 5 (AdminMoreFragment).
        int positionOffest = PreferencesUtils.getAccountIdentity() == SDKSetting.Identity.REMOTE_MANAGER ? 3 : 0;
        showFragment(tabIndex + positionOffest);
        // The missed-record popup sits over the records tab, so selecting any other tab dismisses
        // it.
        if (tabIndex != 1) {
            mNewRecordTip.dismiss();
        }
    }

    private void getCouponEntryInfo() {
        BaseApplication.mQQCore.mMarketManager.mCouponEntry = PreferencesUtils.getCouponEntry();
        BaseApplication.mQQCore.mMarketManager.getUserConfigDataReq();
    }

    /**
     * Fired when alarm data changes; recounts missed or skipped records and shows the popup again
     * if needed.
     */
    @Subscribe
    public void on(AlarmDataUpdateEvent event) {
        showPopupRecordTip();
    }

    @Subscribe
    public void on(SuperviseNotifyEvent event) {
        // Any exception while building the message, for example from a friend lookup that yields
        // no entry, is printed and no dialog is shown.
        try {
            MemoBox.SuperviseUserMsg superviseUserMsg = event.getSuperviseUserMsg();
            // 3: supervised device lost
            if (superviseUserMsg.getSupervisedResult() == 3) {
                // The alert format gets two arguments: the supervised friend's name and an empty
                // string.
                showErrorDialog(String.format(getString(R.string.supervise_device_lost_alert),
                        BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(superviseUserMsg.getSupervisedUid()).getName(), ""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onIdentityChange(IdentityChangeEvent event) {
        // Reselects tab 2 under the new identity's offset, so an identity change lands on
        // SettingFragment or AdminMoreFragment.
        onTabSelectionChanged(2, true);
    }

    @Subscribe
    public void onAddFriend(AddFriendEvent event) {
        // Friend, refill and feedback events all recompute the same third-tab dot through
        // checkUnread.
        checkUnread();
    }

    @Subscribe
    public void onRefill(RefillNotifyEvent event) {
        checkUnread();
    }

    @Subscribe
    public void on(FeedbackNewReplyEvent event) {
        checkUnread();
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and its fragments
        // stay alive.
        moveTaskToBack(true);
    }

    /**
     * Hides the dot and then shows it if any of five sources has something pending (missed
     * refills, low battery, unread messages, unread records, a new feedback reply); it only reads
     * state and clears nothing.
     */
    private void checkUnread() {
        mMorePoint.setVisibility(View.GONE);
        if (BaseApplication.mQQCore.mRefillReminderManager.getMissedRefillReminderCount() > 0) {
            mMorePoint.setVisibility(View.VISIBLE);
        }
        if (BaseApplication.mQQCore.mMemoBoxDeviceManager.hasLowBatteryDevice()) {
            mMorePoint.setVisibility(View.VISIBLE);
        }
        if (BaseApplication.mQQCore.mMemoBoxMessageManager.hasUnreadMessage()) {
            mMorePoint.setVisibility(View.VISIBLE);
        }
        if (BaseApplication.mQQCore.mMemoBoxFriendManager.hasUnreadRecord() > 0) {
            mMorePoint.setVisibility(View.VISIBLE);
        }
        if (PreferencesUtils.isFeedbackNewReply()) {
            mMorePoint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs 1000 ms later on the UI thread, so the count reflects that moment; when the count is
     * zero the method does nothing and leaves any open popup as it is.
     */
    public void showPopupRecordTip() {
        HandlerUtils.runUITask(new Runnable() {
            @Override
            public void run() {
                mUnReadNum = BaseApplication.mQQCore.mMemoBoxRecordManager.getUnreadMissedOrSkipRecordCount();
                if (mUnReadNum != 0) {
                    mNewRecordTip.mNum.setText(getString(R.string.recent_miss, mUnReadNum));
                    ghostNewRecordTip.setText(getString(R.string.recent_miss, mUnReadNum));
                    int height = ghostNewRecordTip.getMeasuredHeight();
                    int width = ghostNewRecordTip.getMeasuredWidth();
                    // The x offset centres the popup over the record icon, for example icon 96
                    // wide and text 160 gives 48 - 80 = -32; the y offset shifts it up by text
                    // height plus icon height so it sits above the icon instead of below it.
                    mNewRecordTip.showAsDropDown(mRecordImage, mRecordImage.getMeasuredWidth() / 2 - width / 2,
                            -height - mRecordImage.getMeasuredHeight());
                }
            }
        }, 1000);
    }

    /**
     * Builds a dialog that cannot be closed by touching outside it; the positive button opens the
     * download url in a viewer, and a failed show is ignored.
     */
    private void showNewAppVersionDialog(String des, final String url) {
        final BaseDialog dialog = new BaseDialog(MainActivity.this);
        dialog.setContent(des);
        dialog.setTitle(getString(R.string.app_new_version));
        dialog.setOnNegativeClick(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e1) {
                }
            }
        });
        dialog.setOnPositiveClick(getString(R.string.download_new_version), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * A null intent does nothing. Otherwise the action picks one branch: open another activity,
     * switch tab, start a call-up from push data, or just log.
     */
    private void handlerIntent(Intent intent, boolean isInit) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        // A new intent returns to the first tab, except for the GPRS-wait action, so
        // later branches start from that tab.
        if (!"com.jalrafen.project.ui.WatiAcceptGPRSActivity".equals(action) && !isInit) {
            onTabSelectionChanged(0, false);
        }
        // Alarm notifications only log the alarm id, which defaults to 0 if the extra is missing.
        if ("com.jalrafen.project.service.AlarmServiceExtra.Noti".equals(intent.getAction())) {
            LogUtils.d(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent: from AlarmService alarmid " + intent
                    .getIntExtra("alarm_id", 0));
        } else if ("com.jalrafen.project.service.RefillReminder.Noti".equals(intent.getAction())) {
            LogUtils.d(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent: from AlarmService refill " + intent
                    .getIntExtra("alarm_id", 0));

            Intent i = new Intent(this, RefillReminderActivity.class);
            startActivity(i);
        } else if (IntentAction.NOTIFICATION.MESSAGE_NOTIFICATION_ACTION.equals(action)) {
            LogUtils.d(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent: from MessageService ");
            if (isInit) {
                Intent i = new Intent(this, FamilyActivity.class);
                startActivity(i);
            } else {
                // A missing msg_type defaults to 0 and a missing uid to 0L; record messages open
                // FamilyActivity for that uid, and all other types open MessageActivity.
                int msgType = intent.getIntExtra("msg_type", 0);
                if (MemoBoxMessageManager.isRecordMessage(msgType)) {
                    Intent i = new Intent(this, FamilyActivity.class);
                    i.putExtra("uid", intent.getLongExtra("uid", 0L));
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, MessageActivity.class);
                    startActivity(i);
                }
            }
        } else if ("com.jalrafen.action.geofence.notification".equals(action)) {
            LogUtils.d(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent: from GeofenceTransitionsIntentService");
            // 去第3页
            onTabSelectionChanged(2, false);
        } else if ("com.jalrafen.action.NOTIFICATION_PUSH".equals(action)
                || "com.jalrafen.action.NOTIFICATION_PUSH_CLIENT".equals(action)) {
            LogUtils.d(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent:action:" + action);
            // An empty or missing payload does nothing; otherwise the JSON is parsed into
            // PushJsonDataInfo and, if a call-up proxy exists, its sender uid and channel id are
            // passed along with the raw JSON.
            String json = intent.getStringExtra("args__msg_data");
            LogUtils.e(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",json:" + json);
            if (!TextUtils.isEmpty(json)) {
                PushJsonDataInfo info = GsonUtils.getGson().fromJson(json, PushJsonDataInfo.class);
                InnerProxy.ICallupProxy callupProxy = BaseApplication.app.getInnerProxy().getCallupProxy();
                if (null != callupProxy) {
                    callupProxy.startCallMe(this, info.getFrom_uid(), info.getChannel_id(), json);
                }
            }
        } else if ("visitor_account_change_dialog".equals(action)) {
            // Opens a cancelable dialog activity with the visitor-data-remains tip as its title.
            Intent i = new Intent(this, DialogActivity.class);
            i.putExtra("dialog_title", getString(R.string.tn_rt_visitor_data_remains_tips));
            i.putExtra("dialog_cancel_flag", "cancelable");
            startActivity(i);
        } else if ("com.jalrafen.project.ui.WatiAcceptGPRSActivity".equals(action)) {
            Intent i = new Intent(this, WatiAcceptGPRSActivity.class);
            // Forwards the supervise box parcelable unchanged to the waiting activity; this action
            // is also the one that skips the first-tab reset above.
            i.putExtra("supervisememobox", (Parcelable) intent.getParcelableExtra("supervisememobox"));
            startActivity(i);
        } else if (ACTION_ADD_BOX_WITH_GUIDE.equals(action)) {
            onTabSelectionChanged(2, false);
        } else if ("delete_device".equals(action)) {
            onTabSelectionChanged(2, false);
        } else {
            // Any action not matched above is logged as an error and ignored, including a plain
            // launcher start.
            LogUtils.e(LOG_TAG, "handlerIntent", "isInit:" + isInit + ",intent: unknown intent action " + action);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BluetoothUtils decides whether the result means Bluetooth was enabled; if so, alarms are
        // pushed once under the shared first-init flag and all devices are then connected.
        BluetoothUtils.onActivityResult(requestCode, resultCode, data, new BluetoothUtils.OnEnableBluetoothListener() {
            @Override
            public void onEnableBluetooth() {
                if (MemoBoxSendAlarmManager.getInstance().isFirstInit()) {
                    MemoBoxSendAlarmManager.getInstance().setFirstInit(false);
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.sendAllAlarmToDevice();
                }
                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(null);
            }
        });
    }
}
