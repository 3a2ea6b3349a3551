/*
 * Runs the home screen for a Bluetooth box device and its medication plans. It picks the home
 * fragment from the stored box and its plans, connects to the box, and forwards Bluetooth,
 * connection and battery status to whichever visible fragment implements StatusCallBack. Startup
 * runs a token check when no user token is stored, then syncs box info from the server, refreshes
 * the home screen and connects to the bound box. A successful bind starts a chain that waits three
 * seconds, reads the battery, syncs records, reports the firmware version to the server and then
 * asks the server about new firmware, which may end in an upgrade dialog. Processors and Rx
 * subscriptions started along the way are kept in fields so that onDestroy can cancel them,
 * together with the receiver registered in initView.
 */
package com.evrodor.dingbox.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.GetBoxSoftHardwareVersionCommand;
import com.evrodor.boxble.order.command.ReadBatteryInfoOrderCommand;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.config.KeyContainer;
import com.evrodor.dingbox.data.api.DingAppApi;
import com.evrodor.dingbox.data.api.DingPersonInfoApi;
import com.evrodor.dingbox.data.api.DingSettingApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.data.bean.UpdateSetting;
import com.evrodor.dingbox.data.bean.UpdateVersion;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.request.ReqSettingConfig;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResCampaignPics;
import com.evrodor.dingbox.data.response.ResCheckBoxFirmware;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.processer.BindActiveDeviceProcesser;
import com.evrodor.dingbox.processer.CheckTokenProcesser;
import com.evrodor.dingbox.processer.StopPlanProcesser;
import com.evrodor.dingbox.processer.SyncBoxInfoProcesser;
import com.evrodor.dingbox.processer.SyncRecordProcesser;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.dialog.DingProgressTipsDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.home.HomeNoDeviceFragment;
import com.evrodor.dingbox.ui.home.HomeNoPlanFragment;
import com.evrodor.dingbox.ui.home.HomeViewPlanFragment;
import com.evrodor.dingbox.ui.personInfo.PersonInfoActivity;
import com.evrodor.dingbox.ui.setting.SettingActivity;
import com.evrodor.dingbox.utils.DingCareUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Relies on BaseBLEActivity for isBleSupported, requestEnableBle and the onBleEnabled /
 * onBleEnableCancelled hooks, which it uses to react when Bluetooth is off or gets turned on.
 */
public class BoxHomeActivity extends BaseBLEActivity {
    /**
     * Created only when no user token is stored, in initData. It is kept so onDestroy can
     * unsubscribe it.
     */
    CheckTokenProcesser    checkTokenProcesser;
    BindActiveDeviceProcesser bindActiveProcesser;
    /**
     * Set false in onResume and true in onPause. Fragments can read it through isPlanUpdatePaused.
     */
    private boolean        paused;
    private SyncBoxInfoProcesser syncBoxInfoProcesser;
    /**
     * A new dialog is made on each syncBoxInfo call and is shared by that call's three listener
     * callbacks.
     */
    private DingLoaddingDialog    loadingDialog;
    /**
     * Taken from the "upgrade" extra in onNewIntent. While it is true, connectToBox drops a live
     * connection even to the same box and binds again. It is cleared just before that bind.
     */
    private boolean upgradeRequested = false;
    /**
     * Set by refreshHome from whether a box address was given. checkForUpdate and its response
     * handler go on only while it is true.
     */
    private boolean hasBoundBox      = false;
    public boolean       ready         = true;
    /**
     * Cached after the first successful fetch so later loads reuse it. While it is null, each
     * loadCampaignPics call tries the network again.
     */
    private ResCampaignPics campaignPics;
    /**
     * Cleared when the record sync in startBatteryAndRecordSync succeeds.
     */
    public boolean syncingRecord = false;
    public boolean showForgetMedTip = true;
    /**
     * Created lazily by getPersonInfoApi and then reused.
     */
    private DingPersonInfoApi personInfoApi;

    /**
     * Launches this activity with the given intent flags and no extras.
     */
    public static void startActivityWithFlags(Context context, int flags) {
        Intent intent = new Intent(context, BoxHomeActivity.class);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Stores the box under "boxInfo_key", the key getBoxInfoFromIntent reads. In this class that
     * extra is read only in onNewIntent.
     */
    public static void startActivityWithBoxInfo(Context context, BoxInfo boxInfo) {
        Intent intent = new Intent(context, BoxHomeActivity.class);
        intent.putExtra("boxInfo_key", boxInfo);
        context.startActivity(intent);
    }

    /**
     * With this flag, onNewIntent skips the intent's box handling and runs syncBoxInfo directly.
     */
    public static void startActivityForGprsBind(Context context) {
        Intent intent = new Intent(context, BoxHomeActivity.class);
        intent.putExtra("gprs_bind_key", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes 1 to a preference while the home activity exists. onDestroy writes 0 to the same
        // key.
        LocalConfig.putIntPref("box_is_run", 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Each return to the foreground rebuilds the home screen from the box in the database.
        // With no box, refreshHome(null) shows the no-device screen.
        BoxInfo boxInfo = getBoundBoxInfo();
        if (boxInfo != null) {
            refreshHome(boxInfo.getAddressWithoutColons());
        } else {
            refreshHome(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Stops the plan fragment's refresh while in the background. On resume, refreshHome calls
        // refreshPlan on it again if plans are still running.
        BaseFragment fragment = getVisibleFragment();
        if (fragment != null && fragment instanceof HomeViewPlanFragment) {
            ((HomeViewPlanFragment) fragment).cancelRefresh();
        }
    }

    /**
     * Holds the firmware-upgrade dialog built in checkForUpdate. refreshHome closes it when no box
     * is bound, and onDestroy dismisses it and drops the reference.
     */
    private DingAlertDialog alertDialog = null;

    @Override
    protected void onDestroy() {
        // The running flag is reset before the base class tears the activity down.
        LocalConfig.putIntPref("box_is_run", 0);
        super.onDestroy();
        if (null != alertDialog) {
            if (alertDialog.isAdded()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
        // Pairs with registerStatusReceiver in initView. unregisterReceiver throws for a receiver
        // that was never registered, so this expects initView to have run.
        unregisterStatusReceiver();
        BoxManager.getInstance(this).unbind();
        if (checkTokenProcesser != null) {
            checkTokenProcesser.unsubscribe();
        }
        if (bindActiveProcesser != null) {
            bindActiveProcesser.unsubscribe();
        }
        if (syncBoxInfoProcesser != null) {
            syncBoxInfoProcesser.unsubscribe();
        }
        // Each Rx chain is cancelled only if it exists and is still live. This keeps the battery,
        // version, firmware and campaign callbacks from reaching the destroyed activity.
        if (firmwareSubscription != null && !firmwareSubscription.isUnsubscribed()) {
            firmwareSubscription.unsubscribe();
        }
        if (campaignSubscription != null && !campaignSubscription.isUnsubscribed()) {
            campaignSubscription.unsubscribe();
        }
        if (batterySubscription != null && !batterySubscription.isUnsubscribed()) {
            batterySubscription.unsubscribe();
        }
        if (versionSubscription != null && !versionSubscription.isUnsubscribed()) {
            versionSubscription.unsubscribe();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_home;
    }

    @Override
    public void initView() {
        // Registers for Bluetooth adapter state and the two app broadcasts. onDestroy unregisters
        // them.
        registerStatusReceiver();
    }

    @Override
    public void initData() {
        // An empty stored user token starts a token check behind a progress dialog. A stored token
        // goes straight to syncBoxInfo.
        if (TextUtils.isEmpty(LocalConfig.getStringPref("localconfig_token_user"))) {
            final DingProgressTipsDialog progressDialog = DingProgressTipsDialog.create(1, getString(R.string.ding_logining));
            progressDialog.show(getSupportFragmentManager());
            checkTokenProcesser = new CheckTokenProcesser(this);
            checkTokenProcesser.setCheckKeyListener(new CheckTokenProcesser.CheckKeyListener() {
                @Override
                public void onChecking() {

                }

                @Override
                public void onFailed(int code, int subCode) {
                    progressDialog.dismissSafely();
                    // A failure code of 303 closes the home screen after its toast. Any other
                    // failure keeps the screen open, with no box sync started.
                    if (303 == code) {
                        showToast(getString(R.string.ding_loginerror_nonet));
                        finish();
                    } else {
                        showToast(getString(R.string.ding_loginerror));
                    }
                }

                @Override
                public void onSucceeded() {
                    progressDialog.dismissSafely();
                    // Only a confirmed token leads on to the box sync and, through it, to
                    // connecting to the box.
                    syncBoxInfo();
                }
            });
            checkTokenProcesser.check();
        } else {
            syncBoxInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A GPRS bind intent needs only the server sync. The resulting box address comes back
        // through syncBoxInfo's onMessage.
        if (intent.hasExtra("gprs_bind_key")
                && intent.getBooleanExtra("gprs_bind_key", false)) {
            syncBoxInfo();
        } else {
            final BoxInfo boxInfo = getBoxInfoFromIntent(intent);
            // Read on every non-GPRS new intent, so an intent without "upgrade" resets the flag to
            // false.
            upgradeRequested = intent.getBooleanExtra("upgrade", false);
            if (boxInfo != null) {
                // Posting runs the work on a later turn of the main looper instead of inside
                // onNewIntent itself.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PersonInfo personInfo = PersonInfo.loadPersonInfo();
                        if (personInfo.isInfoComplete()) {
                            final DingAlertDialog dialog = DingAlertDialog.createWithButtons(true, "资料不全，马上补全", getString(R.string.ding_cancel), getString(R.string.ding_ok), new DingAlertDialog.DialogListener() {
                                @Override
                                public void onCancel(BaseDialogFragment fragment) {

                                }

                                @Override
                                public void onConfirm(BaseDialogFragment fragment) {
                                    fragment.dismissSafely();
                                    PersonInfoActivity.start(BoxHomeActivity.this);
                                }
                            });
                            dialog.show(getSupportFragmentManager());
                        }
                        // Shows the home screen for the intent's box, then starts a server sync
                        // that ends in connectToBox.
                        refreshHome(boxInfo == null ? "" : boxInfo.getAddressWithoutColons());
                        syncBoxInfo();
                    }
                });
            } else {
                // Without a box extra, only the no-device screen is shown and no sync starts.
                refreshHome(null);
            }
        }
    }

    public boolean isPlanUpdatePaused() {
        return paused;
    }

    /**
     * Last status code written by the show* methods: 1 for low battery, 2 for no connection, 3 for
     * Bluetooth closed and 5 for connecting. It can be read through getCurrentStatus.
     */
    public int currentStatus = 0;

    public void setCurrentStatus(int current) {
        this.currentStatus = current;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public BoxInfo getBoxInfoFromIntent(Intent intent) {
        // Null when the extra is absent.
        return (BoxInfo) intent.getSerializableExtra("boxInfo_key");
    }

    public BoxInfo getBoundBoxInfo() {
        // The bound box from the local database, or null when none is stored. Most flows read it
        // again here instead of caching it.
        return BoxDBController.getInstance(this).getBoxInfo();
    }

    /**
     * Created with the activity on the main thread. showStatus uses it for its one-second delayed
     * posts.
     */
    Handler handler = new Handler();

    public void connectToBox(BoxInfo boxInfo) {
        // Does nothing for a null box or when BoxManager has no service yet, so an early call
        // before the service is up is dropped.
        if (boxInfo == null) {
            return;
        }
        if (BoxManager.getInstance(this).getService() == null) {
            return;
        }
        // A live connection is kept only when no upgrade was requested and the manager's box has
        // the same colon-free address. In that case only the battery and record sync restarts.
        // Example: connected to box A and asked for A, only the sync restarts; asked for B, or
        // with upgradeRequested set, the link is dropped and A or B is bound again.
        if (BoxManager.getInstance(this).getService().isConnected() && !upgradeRequested) {
            //如果连接成功就不连接
            BoxInfo boxInfo1 = BoxManager.getInstance(this).getBoxInfo();
            if (boxInfo1 != null) {
                if (TextUtils.equals(boxInfo.getAddressWithoutColons(), boxInfo1.getAddressWithoutColons())) {
                    startBatteryAndRecordSync();
                    return;
                }
            }
            BoxManager.getInstance(this).getService().disconnect();
        }
        // With Bluetooth unavailable, the closed-Bluetooth card is shown and upgradeRequested
        // stays set for the next attempt.
        if (!isBleSupported()) {
            showBluetoothClosedStatus();
            return;
        }
        // Cleared before binding so the next call reuses a live connection again.
        upgradeRequested = false;
        // The manager's box set here is the one the same-address check above compares against on
        // later calls.
        BoxManager.getInstance(this).setBoxInfo(boxInfo);
        startBindActiveDevice(boxInfo);
    }


    private void showNoDeviceFragment() {
        // An already visible no-device fragment is left as it is, so it is not rebuilt with a
        // newer image list.
        BaseFragment fragment = getVisibleFragment();
        if (fragment != null && fragment instanceof HomeNoDeviceFragment) {
            return;
        }
        // The list stays empty when the pictures are not loaded yet or the server sent none.
        ArrayList<String> urlList = new ArrayList<>();
        if (campaignPics != null && campaignPics.getUnboundImgUrl() != null && !campaignPics.getUnboundImgUrl().isEmpty()) {
            urlList.addAll(campaignPics.getUnboundImgUrl());
        }
        HomeNoDeviceFragment deviceFragment = HomeNoDeviceFragment.newInstance(urlList);
        replaceFragment(R.id.fragment_container, deviceFragment);
    }

    public void showNoPlanFragment() {
        // Same pattern as showNoDeviceFragment, but with the no-plan image list.
        BaseFragment fragment = getVisibleFragment();
        if (fragment != null && fragment instanceof HomeNoPlanFragment) {
            return;
        }

        ArrayList<String> urlist = new ArrayList<>();
        if (campaignPics != null && campaignPics.getNoMplanImgUrl() != null && !campaignPics.getNoMplanImgUrl().isEmpty()) {
            urlist.addAll(campaignPics.getNoMplanImgUrl());
        }
        HomeNoPlanFragment noPlanFragment = HomeNoPlanFragment.newInstance(urlist);
        replaceFragment(R.id.fragment_container, noPlanFragment);
    }

    private void showViewPlanFragment() {
        BaseFragment fragment = getVisibleFragment();
        // A visible plan fragment is refreshed in place instead of being replaced.
        if (fragment != null && fragment instanceof HomeViewPlanFragment) {
            ((HomeViewPlanFragment) fragment).refreshPlan();
        } else {
            replaceFragment(R.id.fragment_container, HomeViewPlanFragment.newInstance());
        }
    }

    private void startBindActiveDevice(BoxInfo boxInfo) {
        // Each call builds a new processor and replaces the field, so onDestroy unsubscribes only
        // the latest one.
        bindActiveProcesser = new BindActiveDeviceProcesser(this, boxInfo);
        bindActiveProcesser.setListener(new BindActiveDeviceProcesser.BindActiveListener() {
            @Override
            public void onStart() {
                // Sends status 2 to the fragment now. showDeviceConnecting records 5 and posts the
                // connecting card a second later.
                updateStatus(2);
                showDeviceConnecting();
            }

            @Override
            public void onError(int errorCode, int subErrorCode) {
                // A failed bind ends in the retry card, whose button calls startBindActiveDevice
                // again.
                updateStatus(5);
                showNoConnectStatus();
            }

            @Override
            public void onSuccess() {
                // On success, disconnect and reconnect events are watched from now on, and the
                // delayed battery, record and firmware chain starts.
                updateStatus(5);
                registerBoxStatusListener();
                startBatteryAndRecordSync();
            }
        });
        bindActiveProcesser.startBind();
    }

    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // All three actions are handled in statusReceiver below.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("dingboxmsg_push");
        intentFilter.addAction("dingbox_changeplan");
        registerReceiver(statusReceiver, intentFilter);
    }

    private void unregisterStatusReceiver() {
        unregisterReceiver(statusReceiver);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default, so a missing extra matches none of the cases and nothing
                // happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        showBluetoothClosedStatus();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // When Bluetooth comes back on, status 3 is sent. A service that is
                        // neither connected nor connecting then gets the retry card, while a
                        // connection in progress is left alone.
                        updateStatus(3);
                        DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                        if (service != null && !service.isConnected() && !service.isConnecting()) {
                            showNoConnectStatus();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            } else if (TextUtils.equals(action, "dingboxmsg_push")) {
                // Push type 7 refreshes the plan fragment's medicine times, 8 shows the
                // low-battery card and 9 sends status 1. Any other type, including the default 0,
                // is ignored.
                int type = intent.getIntExtra("type", 0);
                if (type == 7) {
                    BaseFragment fragment = getVisibleFragment();
                    if (fragment != null && fragment instanceof HomeViewPlanFragment) {
                        ((HomeViewPlanFragment) fragment).updateTimeDrugs();
                    }
                } else if (type == 8) {
                    showBatteryLowStatus();
                } else if (type == 9) {
                    updateStatus(1);
                }
            } else if (TextUtils.equals(action, "dingbox_changeplan")) {
                // A plan-change broadcast only sends status 4 to the visible fragment.
                updateStatus(4);
            }
        }
    };

    private void registerBoxStatusListener() {
        // Expects the service to exist. Within this class it is called only from the bind success
        // callback.
        BoxManager.getInstance(this).getService().addStatusListener(new DingBoxService.BoxStatusListener() {
            @Override
            public void onDisconnected() {
                // Service callbacks are moved to the UI thread before they touch fragments.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With Bluetooth off, the disconnect is ignored, which leaves the
                        // closed-Bluetooth card from the receiver in place.
                        if (!isBleSupported()) {
                            return;
                        }
                        BaseFragment fragment = getVisibleFragment();
                        // The retry card appears only over the plan or no-plan screens, not over
                        // the no-device screen.
                        if (fragment != null && (fragment instanceof HomeViewPlanFragment || fragment instanceof HomeNoPlanFragment)) {
                            showNoConnectStatus();
                        }
                    }
                });
            }

            @Override
            public void onConnectedListener() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(2);
                    }
                });
            }
        });
    }

    private void syncBoxInfo() {
        // Refreshes the stored profile alongside the box sync. That request does not wait for the
        // box sync or block it.
        loadPersonInfo();
        loadingDialog = new DingLoaddingDialog();
        syncBoxInfoProcesser = new SyncBoxInfoProcesser(this, new SyncBoxInfoProcesser.SyncBoxInfoListener() {
            @Override
            public void onStart() {
                loadingDialog.show(getSupportFragmentManager());
            }

            @Override
            public void onError(int failCount) {
                loadingDialog.dismissSafely();
                // On failure the box already in the database is still used, so the app can connect
                // to a known box without a server reply.
                connectToBox(getBoundBoxInfo());
            }

            @Override
            public void onMessage(String msg) {
                loadingDialog.dismissSafely();
                // The message string is passed to refreshHome as the box address. An empty one
                // shows the no-device screen, and a non-empty one is used to look up plans.
                refreshHome(msg);
                connectToBox(getBoundBoxInfo());
            }
        });
        syncBoxInfoProcesser.sync();
    }

    private DingPersonInfoApi getPersonInfoApi() {
        // Built once from the application context and reused by later calls.
        if (personInfoApi == null) {
            personInfoApi = new AuthRetrofitFactory(getApplicationContext()).createRetrofit().create(DingPersonInfoApi.class);
        }
        return personInfoApi;
    }

    public void loadPersonInfo() {
        Observable<BaseResponse<PersonInfo>> personInfoObservable = getPersonInfoApi().getProfile();
        // The request runs on the io scheduler and its result is handled on the main thread.
        personInfoObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<PersonInfo>>() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onNext(BaseResponse<PersonInfo> personInfoBaseResponse) {
                        handleProfile(personInfoBaseResponse);
                    }

                    public void handleProfile(BaseResponse<PersonInfo> personInfoBaseResponse) {
                        // Only a successful response overwrites the saved profile. Any other
                        // response leaves the previous one in place.
                        if (personInfoBaseResponse.isSuccess()) {
                            PersonInfo.savePersonInfo(personInfoBaseResponse.getData());
                        }
                    }
                });
    }

    public void showNoConnectStatus() {
        // With no bound box there is nothing to reconnect to, so no card is shown and
        // currentStatus is unchanged.
        if (BoxDBController.getInstance(this).getBoxInfo() == null) {
            return;
        }
        setCurrentStatus(2);
        showStatus(getString(R.string.ding_status_noconnect), getString(R.string.ding_status_noconnect_subtips),
                R.drawable.ding_icon_noconnect, R.drawable.ding_home_status_retry_selecter, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry binds the stored box again directly, skipping connectToBox's check
                        // for a live connection.
                        startBindActiveDevice(getBoundBoxInfo());
                        updateStatus(2);
                    }
                });
    }

    public void showBluetoothClosedStatus() {
        if (isFinishing()) {
            return;
        }
        setCurrentStatus(3);
        showStatus(getString(R.string.ding_status_btclose), null,
                R.drawable.ding_icon_btclose, R.drawable.ding_home_status_openbt_selecter, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result comes back through onBleEnabled or onBleEnableCancelled.
                        requestEnableBle();
                    }
                });
    }

    private void showBatteryLowStatus() {
        if (isFinishing()) {
            return;
        }
        setCurrentStatus(1);
        showStatus(getString(R.string.ding_status_batterylow), null,
                R.drawable.ding_icon_batterylow, R.drawable.ding_home_status_close_selecter, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button only sends status 1 to the fragment.
                        updateStatus(1);
                    }
                });
    }

    private void showDeviceConnecting() {
        if (isFinishing()) {
            return;
        }
        setCurrentStatus(5);
        // The -1 icon and null listener give a card with no button action.
        showStatus(getString(R.string.ding_deviceconnectting), null,
                R.drawable.ding_icon_btclose, -1, null);
    }

    private void showStatus(final String title, final String subTitle, final int icon, final int buttonIcon, final View.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        // The card is posted one second later and goes to whichever StatusCallBack fragment is
        // visible at that moment, which may not be the one visible now. If that fragment does not
        // implement the interface, the card is dropped. isFinishing is checked only when posting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getVisibleFragment();
                if (fragment != null && (fragment instanceof StatusCallBack)) {
                    ((StatusCallBack) fragment).showStatus(title, subTitle, icon, buttonIcon, listener);
                }
            }
        }, 1000);
    }

    private void updateStatus(int status) {
        if (isFinishing()) {
            return;
        }
        BaseFragment fragment = getVisibleFragment();
        // Unlike showStatus, this is delivered at once to the fragment visible now.
        if (fragment != null && fragment instanceof StatusCallBack) {
            ((StatusCallBack) fragment).updateStatus(status);
        }
    }

    /** A status card's button: its art and its word, white on the blue discs, dark on the light close button. */
    public static void showStatusButton(TextView button, int buttonIcon) {
        button.setBackgroundResource(buttonIcon);
        // Only the close art gets dark text. Open-Bluetooth and every other icon get white text.
        boolean close = buttonIcon == R.drawable.ding_home_status_close_selecter;
        // Any icon other than close or open-Bluetooth gets the retry label.
        button.setText(close ? R.string.ding_status_button_close
                : buttonIcon == R.drawable.ding_home_status_openbt_selecter ? R.string.ding_status_button_openbt
                : R.string.ding_status_button_retry);
        button.setTextColor(button.getResources().getColor(close ? R.color.detail_text : R.color.ding_white));
    }

    /**
     * Visible fragments that implement this get the status cards and codes. For any other fragment
     * the activity skips them.
     */
    public interface StatusCallBack {
        void showStatus(String title, String subTitle, int icon, int buttonIcon, View.OnClickListener listener);

        void updateStatus(int status);
    }

    /**
     * Receives campaign pictures, or null when the network is unavailable.
     */
    public interface HomePicCallBack {
        void showCampaignPics(ResCampaignPics campaignPics);
    }

    @Override
    public void onBleEnableCancelled() {
        super.onBleEnableCancelled();
        // A refused enable request leaves the closed-Bluetooth card showing.
        showBluetoothClosedStatus();
    }

    @Override
    public void onBleEnabled() {
        super.onBleEnabled();
        // When the service is neither connected nor connecting, no box leads to the no-device
        // screen and a stored box leads to the retry card. Otherwise connectToBox either restarts
        // the sync for the same box or binds again.
        if (!BoxManager.getInstance(this).getService().isConnected()
                && !BoxManager.getInstance(this).getService().isConnecting()) {
            if (getBoundBoxInfo() == null) {
                showNoDeviceFragment();
            } else {
                showNoConnectStatus();
            }
        } else {
            BoxInfo boxInfo = getBoundBoxInfo();
            if (boxInfo != null) {
                connectToBox(boxInfo);
            }
        }
    }

    public void refreshHome(String boxAddress) {
        if (isFinishing()) {
            return;
        }
        boolean loadPics = true;
        // A non-empty address lets checkPlans choose between the plan view and the no-plan screen,
        // and decide whether pictures load.
        if (!TextUtils.isEmpty(boxAddress)) {
            //有药盒
            loadPics = checkPlans(boxAddress);
            hasBoundBox = true;
        } else {
            hasBoundBox = false;
            //没有药盒
            showNoDeviceFragment();
            // Without a box, any upgrade dialog still showing is closed.
            if (alertDialog != null && alertDialog.isAdded()) {
                alertDialog.dismissSafely();
            }
        }
        // Pictures load for the no-device and no-plan screens. The plan view skips them.
        if (loadPics) {
            loadCampaignPics();
        }
    }

    public void loadCampaignPics() {
        // After one success the cached pictures are pushed without a new request.
        if (campaignPics == null) {
            if (NetUtil.isNetworkAvailable(this)) {
                DingAppApi appApi = new AuthRetrofitFactory(this).createRetrofit().create(DingAppApi.class);
                campaignSubscription = appApi.getCampaignPics()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<BaseResponse<ResCampaignPics>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(BaseResponse<ResCampaignPics> response) {
                                handleCampaignPics(response);
                            }

                            public void handleCampaignPics(BaseResponse<ResCampaignPics> response) {
                                // Only code 0 with data is cached and pushed to the fragment.
                                if (response.getCode() == 0 && response.getData() != null) {
                                    campaignPics = response.getData();
                                    showCampaignPics(campaignPics);
                                }
                            }
                        });
            } else {
                // Offline, the fragment is told there are no pictures by getting null.
                showCampaignPics((ResCampaignPics) null);
            }
        } else {
            showCampaignPics(campaignPics);
        }
    }

    /**
     * Cancelled in onDestroy if still live.
     */
    private Subscription campaignSubscription;

    private void showCampaignPics(ResCampaignPics campaignPics) {
        BaseFragment fragment = getVisibleFragment();
        if (fragment != null && fragment instanceof HomePicCallBack) {
            ((HomePicCallBack) fragment).showCampaignPics(campaignPics);
        }
    }

    @CheckResult
    private boolean checkPlans(String boxAddress) {
        boolean canLoadPic = true;
        List<MedPlan> plans =
                PlanDataHelper.getPlansByStatus(this, boxAddress, 1);
        if (null != plans && !plans.isEmpty()) {
            //有用药计划
            //判断是否有剩余未服用的药
            if (isNoPlanRunning(plans, boxAddress)) {
                showNoPlanFragment();
            } else {
                canLoadPic = false;
                showViewPlanFragment();
            }
        } else {
            showNoPlanFragment();
        }
        return canLoadPic;
    }

    private boolean isNoPlanRunning(List<MedPlan> plans, String boxAddress) {
        // Returns false at the first plan still running: its end time plus 30 minutes is still
        // ahead, and its last record still has STATUS_UNKNOW. Example: with an end time of 08:00
        // and an unknown last record, the plan runs at 08:20 but not at 08:31. A plan with no
        // records, or with a recorded status, never counts as running.
        for (MedPlan medPlan : plans) {
            //判断是否超过了结束时间30分钟
            List<MedRecord> records = RecordDBController.getInstance(this).getRecordsByPlanItemId(medPlan.getMplanItemId(), boxAddress);
            MedRecord record = null;
            if (records != null && !records.isEmpty()) {
                // The last element is taken as the latest record, relying on the order
                // getRecordsByPlanItemId returns.
                record = records.get(records.size() - 1);
            }
            long endTimeMillis = parseTimeMillis(medPlan.getMdctEndTime());
            // 30 * 60 * 1000 = 1,800,000 ms. An unparseable end time becomes 0, so that plan never
            // counts as running.
            if (endTimeMillis + 30 * 60 * 1000 > System.currentTimeMillis() && null != record && record.getMedicationStatus() == MedRecord.STATUS_UNKNOW) {
                return false;
            }
        }
        // Reached only when no plan is running. It clears the plans through PlanDataHelper and
        // deletes every record.
        PlanDataHelper.clearPlans(this);
        RecordDBController.getInstance(this).deleteAllRecords();
        return true;
    }

    private long parseTimeMillis(String timeStr) {
        // Minute precision, parsed in the device's default time zone. For example "2020-01-01
        // 08:00" becomes that local minute in epoch milliseconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long l = 0;
        try {
            Date date = simpleDateFormat.parse(timeStr);
            l = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays 0 when parsing fails.
        return l;
    }

    public void showStopPlanDialog() {
        DingAlertDialog dialog = DingAlertDialog.create(false, getString(R.string.ding_plan_detail_dialog_stop_plan_title),
                new DingAlertDialog.DialogListener() {
                    @Override
                    public void onCancel(BaseDialogFragment fragment) {

                    }

                    @Override
                    public void onConfirm(BaseDialogFragment fragment) {
                        fragment.dismissSafely();
                        // Stopping a plan needs Bluetooth. Without it, only a centered toast is
                        // shown.
                        if (isBleSupported()) {
                            stopPlan();
                        } else {
                            DingToast.showCentered("蓝牙未开启,请先开启蓝牙...");
                        }
                    }
                });
        dialog.show(getSupportFragmentManager());
    }

    private void stopPlan() {
        final DingProgressTipsDialog progressDialog = DingProgressTipsDialog.create(1, getString(R.string.ding_stopplaning));
        StopPlanProcesser stopPlanProcesser = new StopPlanProcesser(this, new StopPlanProcesser.StopPlanListener() {
            @Override
            public void onError(int errorType, int subError) {
                // Error type 701 gets the no-network message and any other type the general one.
                // The progress dialog closes either way.
                if (errorType == 701) {
                    DingToast.showCentered(getString(R.string.ding_stopplanfail_nonet));
                } else {
                    DingToast.showCentered(getString(R.string.ding_stopplanfail));
                }
                progressDialog.dismissSafely();
            }

            @Override
            public void onSuccess() {
                // Rebuilds the home screen for the stored box so the fragment shows the state
                // after stopping. It also cancels the reminders set by DingCareUtils.
                refreshHome(BoxDBController.getInstance(BoxHomeActivity.this).getBoxInfo()
                        .getAddressWithoutColons());
                progressDialog.dismissSafely();
                DingToast.showCentered(getString(R.string.ding_stopplansuccess));
                DingCareUtils.cancelRemind(BoxHomeActivity.this);
            }

            @Override
            public void onStart() {
                progressDialog.show(getSupportFragmentManager());
            }
        });
        stopPlanProcesser.stopPlan();
    }

    /**
     * Cancelled in onDestroy if still live. Each bind success replaces it with a new chain.
     */
    private Subscription batterySubscription;

    private void startBatteryAndRecordSync() {
        // Waits three seconds after binding before the first battery read. observeOn moves the
        // later steps, including sending the command, to the main thread.
        batterySubscription = Observable.timer(3, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long aLong) {
                        return readBatteryInfo(aLong);
                    }

                    public Observable<Boolean> readBatteryInfo(Long aLong) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                emit(subscriber);
                            }

                            public void emit(final Subscriber<? super Boolean> subscriber) {
                                final DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                                // Turns the command's listener into one Boolean: true after a
                                // successful read and false on error. Record sync runs in both
                                // cases.
                                final ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(1, new BaseCommand.CommandListener() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        handleBatteryInfo((BoxBatteryInfo) data);
                                    }

                                    public void handleBatteryInfo(BoxBatteryInfo batteryInfo) {
                                        int batteryLevel = LocalConfig.getIntPref(KeyContainer.batteryLevelKey());
                                        String lastChargeTime = LocalConfig.getStringPref(KeyContainer.batteryFormatLastTimeKey());
                                        // The stored level is overwritten unless the charge status
                                        // is 2 and the charge time matches the stored one. In that
                                        // case it may only go down. Example: stored 60 with time
                                        // T; a reading of status 2, time T, level 65 keeps 60,
                                        // while level 55 stores 55. Any other status or time
                                        // stores the reading as it is.
                                        if (2 != batteryInfo.getChargeStatus() || !batteryInfo.getLastChargeFormatTime().equals(lastChargeTime)) {
                                            batteryLevel = batteryInfo.getBatteryLevel();
                                            lastChargeTime = batteryInfo.getLastChargeFormatTime();
                                        } else {
                                            if (batteryInfo.getBatteryLevel() < batteryLevel) {
                                                batteryLevel = batteryInfo.getBatteryLevel();
                                                lastChargeTime = batteryInfo.getLastChargeFormatTime();
                                            }
                                        }
                                        final int finalBatteryLevel = batteryLevel;
                                        final String finalLastChargeTime = lastChargeTime;
                                        // The preference writes are posted to the main looper,
                                        // whatever thread the command callback runs on.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LocalConfig.putIntPref(KeyContainer.batteryLevelKey(), finalBatteryLevel);
                                                LocalConfig.putStringPref(KeyContainer.batteryFormatLastTimeKey(), finalLastChargeTime);
                                            }
                                        });
                                        subscriber.onNext(true);
                                        // The low-battery check uses the raw reading, not the
                                        // stored value. Level 15 with any charge status except 1
                                        // shows the card; level 16 does not.
                                        if (1 != batteryInfo.getChargeStatus() && batteryInfo.getBatteryLevel() <= 15) {
                                            showBatteryLowStatus();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(int errorType) {
                                        subscriber.onNext(false);
                                    }
                                });
                                service.sendCommand(command);
                            }
                        });
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        return syncRecordsStep(aBoolean);
                    }

                    public Observable<Boolean> syncRecordsStep(Boolean aBoolean) {
                        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                emit(subscriber);
                            }

                            public void emit(final Subscriber<? super Boolean> subscriber) {
                                SyncRecordProcesser syncRecordProcesser = new SyncRecordProcesser(BoxHomeActivity.this, new SyncRecordProcesser.SyncRecordListener() {
                                    @Override
                                    public void onSyncFailed(int errorCode, int subErrorCode) {
                                        subscriber.onNext(false);
                                    }

                                    @Override
                                    public void onSyncSuccess() {
                                        // Only a successful sync clears syncingRecord. A failure
                                        // leaves it as it was.
                                        syncingRecord = false;
                                        subscriber.onNext(true);
                                    }
                                });
                                syncRecordProcesser.start();
                            }
                        });
                    }
                }).subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        checkFirmwareVersion();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        finishSync(aBoolean);
                    }

                    public void finishSync(Boolean aBoolean) {
                        checkFirmwareVersion();
                    }
                });
    }

    /**
     * Cancelled in onDestroy if still live.
     */
    private Subscription versionSubscription;

    private void checkFirmwareVersion() {
        // Reads the box's firmware version, stores it locally and posts it to the server settings
        // endpoint. Either way the server reply leads to checkForUpdate.
        versionSubscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                emit(subscriber);
            }

            public void emit(final Subscriber<? super Integer> subscriber) {
                DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                GetBoxSoftHardwareVersionCommand hardwareVersionCommand = new GetBoxSoftHardwareVersionCommand(new BaseCommand.CommandListener<int[]>() {
                    @Override
                    public void onSuccess(int[] data) {
                        handleVersion(data);
                    }

                    @Override
                    public void onComplete() {

                    }

                    // A command error emits nothing, so this chain goes silent and checkForUpdate
                    // is not reached from this path.
                    @Override
                    public void onError(int errorType) {

                    }

                    public void handleVersion(int[] data) {
                        // Only a positive first element counts as a version. An empty or zero
                        // reading ends in onError, which still runs checkForUpdate.
                        if (data != null && data.length > 0 && data[0] > 0) {
                            int version = data[0];
                            subscriber.onNext(version);
                        } else {
                            subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                        }
                    }
                });
                service.sendCommand(hardwareVersionCommand);
            }
        }).flatMap(new Func1<Integer, Observable<BaseResponse<UpdateSetting>>>() {
            @Override
            public Observable<BaseResponse<UpdateSetting>> call(Integer integer) {
                return buildSettingRequest(integer);
            }

            public Observable<BaseResponse<UpdateSetting>> buildSettingRequest(Integer integer) {
                // Expects a bound box. The config row keyed by the colon-free address is updated,
                // or inserted if missing, with the version as a decimal string. For example, 23 is
                // stored as "23".
                BoxInfo boxInfo = BoxDBController.getInstance(BoxHomeActivity.this).getBoxInfo();
                BoxConfigInfo boxConfigInfo = DeviceInfoDBController.getInstance(BoxHomeActivity.this).findByHwid(boxInfo.getAddressWithoutColons());
                if (boxConfigInfo != null) {
                    boxConfigInfo.setFirmwareVersion(String.valueOf(integer));
                    DeviceInfoDBController.getInstance(BoxHomeActivity.this).update(boxConfigInfo);
                } else {
                    BoxConfigInfo boxConfigInfo2 = new BoxConfigInfo();
                    boxConfigInfo2.setHwid(boxInfo.getAddressWithoutColons());
                    boxConfigInfo2.setFirmwareVersion(String.valueOf(integer));
                    DeviceInfoDBController.getInstance(BoxHomeActivity.this).insert(boxConfigInfo2);
                }
                ReqSettingConfig settingConfig = new ReqSettingConfig();
                settingConfig.setHwid(boxInfo.getAddressWithoutColons());
                settingConfig.setFirmwareVersion(String.valueOf(integer));
                AuthRetrofitFactory retrofitFactory = new AuthRetrofitFactory(BoxHomeActivity.this);
                DingSettingApi settingApi = retrofitFactory.createRetrofit().create(DingSettingApi.class);
                // The settings request runs on the io scheduler. The reply is observed on the main
                // thread below.
                return settingApi.updateSetting(settingConfig).subscribeOn(Schedulers.io());
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse<UpdateSetting>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed settings request still goes on to the upgrade check.
                        checkForUpdate();
                    }

                    @Override
                    public void onNext(BaseResponse<UpdateSetting> updateSettingBaseResponse) {
                        onSettingResult(updateSettingBaseResponse);
                    }

                    public void onSettingResult(BaseResponse<UpdateSetting> updateSettingBaseResponse) {
                        saveFirmwareVersion(updateSettingBaseResponse);
                        checkForUpdate();
                    }
                });
    }

    /**
     * Only a successful response with data updates the box row. It writes the server's mbox
     * updated time and passes 0 for the other two values.
     */
    public void saveFirmwareVersion(BaseResponse<UpdateSetting> response) {
        if (response.isSuccess() && response.getData() != null) {
            BoxInfo boxInfo = BoxDBController.getInstance(BoxHomeActivity.this).getBoxInfo();
            BoxDBController.getInstance(BoxHomeActivity.this).updateUpdatedTimes(response.getData()
                    .getMboxUpdatedTime(), 0, 0, boxInfo.getAddressWithoutColons());
        }
    }

    private void checkForUpdate() {
        // Runs only while the box is connected and a box is bound. Otherwise no upgrade check
        // happens.
        if (BoxManager.getInstance(this).getService().isConnected() && hasBoundBox) {
            firmwareSubscription = Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    emit(subscriber);
                }

                public void emit(final Subscriber<? super String> subscriber) {
                    GetBoxSoftHardwareVersionCommand hardwareVersionCommand = new GetBoxSoftHardwareVersionCommand(new BaseCommand.CommandListener<int[]>() {
                        @Override
                        public void onSuccess(int[] data) {
                            handleVersion(data);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(int errorType) {
                            // A read error goes to the subscriber's empty onError, so no dialog
                            // appears.
                            subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                        }

                        public void handleVersion(int[] data) {
                            if (data != null && data.length > 0 && data[0] > 0) {
                                int version = data[0];
                                StringBuffer stringBuffer = new StringBuffer();
                                // Puts a dot before the last digit: 7 gives "0.7", 23 gives "2.3"
                                // and 105 gives "10.5".
                                if (version < 10) {
                                    stringBuffer.append("0.").append(version);
                                } else if (version >= 10 && version < 100) {
                                    stringBuffer.append(version).insert(1, ".");
                                } else if (version >= 100 && version < 1000) {
                                    stringBuffer.append(version).insert(2, ".");
                                }
                                // A version of 1000 or more leaves the buffer empty and is treated
                                // as a read error.
                                if (stringBuffer.toString().length() > 0) {
                                    subscriber.onNext(stringBuffer.toString());
                                } else {
                                    subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                                }
                            } else {
                                subscriber.onError(new Exception(getString(R.string.ding_readversionerror)));
                            }
                        }
                    });
                    DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                    service.sendCommand(hardwareVersionCommand);
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<String, Observable<BaseResponse<ResCheckBoxFirmware>>>() {
                        @Override
                        public Observable<BaseResponse<ResCheckBoxFirmware>> call(String s) {
                            return fetchFirmware(s);
                        }

                        public Observable<BaseResponse<ResCheckBoxFirmware>> fetchFirmware(String s) {
                            // Sends the bound box's colon-free address and the dotted version
                            // string to the server.
                            return getSettingApi().checkFirmwareVersion(getBoundBoxInfo().getAddressWithoutColons(), s)
                                    .subscribeOn(Schedulers.io());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse<ResCheckBoxFirmware>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(final BaseResponse<ResCheckBoxFirmware> response) {
                            handleFirmwareResponse(response);
                        }

                        public void handleFirmwareResponse(final BaseResponse<ResCheckBoxFirmware> response) {
                            // The reply is dropped if the link went down or the box was unbound
                            // while the request ran. A code of 0 or missing data also ends here
                            // without a dialog.
                            if (response == null || !BoxManager.getInstance(BoxHomeActivity.this).getService().isConnected()) {
                                return;
                            }
                            if (!hasBoundBox) {
                                return;
                            }
                            if (response.getCode() == 0) {
                                return;
                            }
                            if (response.getData() == null) {
                                return;
                            }
                            // Code 2 passes false for both flags, and any other non-zero code
                            // passes true. The dialog is stored in alertDialog so refreshHome and
                            // onDestroy can close it.
                            alertDialog = DingAlertDialog.createWithLeftToggle(response.getCode() != 2, response.getCode() != 2,
                                    getString(R.string.ding_boxsfnewversion), "忽略", "升级", new DingAlertDialog.DialogListener() {
                                        @Override
                                        public void onCancel(BaseDialogFragment fragment) {
                                        }

                                        @Override
                                        public void onConfirm(BaseDialogFragment fragment) {
                                            // Confirming reads the battery before leaving for the
                                            // upgrade screen.
                                            alertDialog.dismissSafely();
                                            ReadBatteryInfoOrderCommand command = new ReadBatteryInfoOrderCommand(1, new BaseCommand.CommandListener() {
                                                @Override
                                                public void onSuccess(Object data) {
                                                    BoxBatteryInfo boxBatteryInfo = (BoxBatteryInfo) data;
                                                    handleBatteryInfo(boxBatteryInfo);
                                                }


                                                @Override
                                                public void onComplete() {

                                                }

                                                @Override
                                                public void onError(int errorType) {
                                                    // If the battery read fails, the upgrade still goes
                                                    // ahead.
                                                    goToFirmwareUpdate(response);
                                                }

                                                public void handleBatteryInfo(BoxBatteryInfo boxBatteryInfo) {
                                                    // Below 30 with a charge status other than 1 blocks
                                                    // the upgrade with a toast. For example, 25 with
                                                    // status 2 is blocked, while 25 with status 1, or 30
                                                    // with any status, goes on.
                                                    if (boxBatteryInfo.getBatteryLevel() < 30 && boxBatteryInfo.getChargeStatus() != 1) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DingToast.showResource(R.string.ding_low_battery_update);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    goToFirmwareUpdate(response);
                                                }
                                            });
                                            DingBoxService service = BoxManager.getInstance(BoxHomeActivity.this).getService();
                                            service.sendCommand(command);
                                        }
                                    });
                            // Checked again so a box unbound while the dialog was being built gets
                            // no dialog.
                            if (hasBoundBox) {
                                alertDialog.show(getSupportFragmentManager());
                            }
                        }

                    });
        }
    }

    private void goToFirmwareUpdate(BaseResponse<ResCheckBoxFirmware> response) {
        // Packs the server's firmware notes, release date and MD5 into an UpdateVersion.
        // versionName holds the box name and downloadUrl holds the colon-free address.
        ResCheckBoxFirmware firmware = response.getData();
        UpdateVersion version = new UpdateVersion();
        version.setVersionName(getBoundBoxInfo().getBoxName());
        version.setDownloadUrl(getBoundBoxInfo().getAddressWithoutColons());
        version.setUpdateContent(firmware.getUpdateContent());
        version.setReleaseDate(firmware.getReleaseDate());
        version.setMd5(firmware.getMd5());
        Intent intent = new Intent(BoxHomeActivity.this, SettingActivity.class);
        // Opens SettingActivity with flag 2, the bound box and the UpdateVersion as extras.
        intent.putExtra("flag", 2);
        intent.putExtra("boxinfo", getBoundBoxInfo());
        intent.putExtra("updateversion", version);
        SettingActivity.startWithIntent(BoxHomeActivity.this, intent);
    }

    /**
     * Cancelled in onDestroy if still live.
     */
    private Subscription firmwareSubscription;

    /**
     * Builds a new API instance on every call, unlike getPersonInfoApi, which caches its instance.
     */
    private DingSettingApi getSettingApi() {
        return new AuthRetrofitFactory(this).createRetrofit().create(DingSettingApi.class);
    }
}
