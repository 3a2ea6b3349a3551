/*
 * Runs a forced firmware upgrade over the boxes of a seven-box set, one box at a time.
 * tryToUpgrade starts it only when no upgrade is already running, and it sets a static flag that
 * onDestroy clears. onCreate finds the set from the "bleAddress" extra and takes an upgrading lock
 * on it. Tapping the upgrade button queues the boxes that need new firmware, checking against the
 * network upgrade info if there is any and against the local check otherwise. connectNextDevice
 * then takes one box, connects it and starts its upgrader. Each finish, error or connect failure
 * calls it again, and once the queue is empty the screen closes with a success or failure toast.
 */
package com.jalrafen.sdk.ui.feature.device.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgrader;
import com.jalrafen.sdk.memobox.bledevice.upgrade.UpgradeManager;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoBoxFirmwareVersion;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.ProtocolAnalysisiErrorEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.UpgradeViewGroup;
import com.jalrafen.sdk.utils.tools.UpgradeUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoSevenUpgradeActivity extends BaseActivity implements IUpgrader.IUpgradeListener {

    private final String TAG = MemoSevenUpgradeActivity.class.getSimpleName();

    private UpgradeViewGroup upgradGroup;
    private TextView versionInfoTextView;
    private TextView upgradeButton;

    /**
     * Filled once by initUpgradeQueue and drained by connectNextDevice; the next box is only
     * polled after the current one reaches a final result, so only one box upgrades at a time.
     */
    private Queue<MemoBoxSevenDeviceEntity> deviceQueue = new ConcurrentLinkedQueue<>();
    private MemoBoxSevenSetDeviceEntity sevenSetDeviceEntity;


    /**
     * When null, the local firmware file and the local version check are used for every box;
     * otherwise the network target version is.
     */
    private FirmwareUpgradeInfo netUpgradeInfo;
    // Set when a queued box fails to connect or to upgrade.
    private boolean upgradeFailed;

    public static void tryToUpgrade(Context context, MemoBoxDeviceEntity sevenSetDeviceEntity) {
        // The flag is set before the activity starts, so a second call made before this screen's
        // onDestroy starts nothing.
        if (!UpgradeManager.getInstance().isUpgrading() && !MemoUpgradeHelper.sevenBoxUpgrading) {
            MemoUpgradeHelper.sevenBoxUpgrading = true;
            context.startActivity(MemoSevenUpgradeActivity.newIntent
                    (context, sevenSetDeviceEntity));
        }
    }

    public static Intent newIntent(Context context, MemoBoxDeviceEntity sevenDeviceEntity) {
        Intent intent = new Intent(context, MemoSevenUpgradeActivity.class);
        // The id of the set, not of a single box, is what onCreate later looks up.
        intent.putExtra("bleAddress", sevenDeviceEntity.getDeviceId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the upgrade is not broken off by the device sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_sevenbox_upgrade);
        EventBus.defaultBus().register(this);
        // In debug builds the icon becomes a button that cancels all upgrades.
        if (SDKSetting.IS_DEBUG_VERSION) {
            findViewById(R.id.icon).setOnClickListener(this);
        }
        upgradGroup = (UpgradeViewGroup) findViewById(R.id.upgradGroup);
        versionInfoTextView = (TextView) findViewById(R.id.version);

        upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this);

        String address = getIntent().getStringExtra("bleAddress");
        // Without an address there is no set to upgrade, so the screen closes before any lookup.
        if (TextUtils.isEmpty(address)) {
            finish();
            return;
        }

        // The cast means the address must belong to a seven-box set entity.
        sevenSetDeviceEntity = (MemoBoxSevenSetDeviceEntity) BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(address);
        requestUpgradingLock();

        /*
        * 获取网络升级参数
        * */

        netUpgradeInfo = sevenSetDeviceEntity.getUpgradeHandler().getNetUpgradeInfo();
        mtitleCenter.setText(getString(R.string.activity_upgrade_force__title));
        mtitleLeft.setVisibility(View.GONE);
        // The version shown is the network target when known, otherwise a name built from the
        // set's own current version.
        versionInfoTextView.setText(getString(R.string.activity_upgrade_force__lastversion,
                netUpgradeInfo != null ? netUpgradeInfo.getNewVersion() : MemoUpgradeHelper.getFirmwareVersionName(new MemoBoxFirmwareVersion(sevenSetDeviceEntity.getVersion()))));
    }

    private void requestUpgradingLock() {
        // If another owner holds the lock, this screen closes and the set is disconnected.
        if (!MemoUpgradeHelper.requestUpgradingLocker(sevenSetDeviceEntity)) {
            finish();
            sevenSetDeviceEntity.disconnect(null);
        }
    }

    @Override
    public void onDebounceClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            /*
             * 初始化UI
             * */
            if (netUpgradeInfo == null) {
                // The view group is set up with the network target version only when one exists.
                upgradGroup.initData(sevenSetDeviceEntity);
            } else {
                upgradGroup.initData(sevenSetDeviceEntity, netUpgradeInfo.getNewVersion());
            }
            /*
             * 初始化升级队列
             * */
            initUpgradeQueue();
            /*
             * 连接第一个设备
             * */
            connectNextDevice();
            // Hiding the button also changes the message onBackPressed shows.
            upgradeButton.setVisibility(View.GONE);
        } else if (v.getId() == R.id.icon) {
            // debug builds only: force cancel all upgrades
            UpgradeManager.getInstance().cancelAll();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag and lock lets tryToUpgrade start again. Removing the handler's
        // messages drops any delayed pending call, and unregistering stops upgrader callbacks
        // reaching a dead screen.
        MemoUpgradeHelper.sevenBoxUpgrading = false;
        MemoUpgradeHelper.releaseUpgradingLocker(sevenSetDeviceEntity);
        EventBus.defaultBus().unregister(this);
        myHandler.removeCallbacksAndMessages(null);
        if (currentUpgrader != null) currentUpgrader.unregisterUpgradeListener(this);
    }

    private void initUpgradeQueue() {
        // The set has seven slots, indexed 0 to 6; empty slots are skipped, so with slots 2 and 5
        // empty at most five boxes are queued.
        for (int i = 0; i < 7; i++) {
            MemoBoxSevenDeviceEntity deviceEntity = sevenSetDeviceEntity.getDevice(i);
            if (deviceEntity == null) continue;
            // The network check is used when network info exists, otherwise the local check; only
            // boxes that pass go into the queue.
            if ((netUpgradeInfo == null && UpgradeUtils.checkVersion(deviceEntity, getApplicationContext())) || (netUpgradeInfo != null && UpgradeUtils.checkVersionForNet(deviceEntity, netUpgradeInfo.getNewVersion()))) {
                deviceQueue.add(sevenSetDeviceEntity.getDevice(i));
            }
        }
    }

    private MemoBoxSevenDeviceEntity currentDevice;

    private void connectNextDevice() {
        // poll returns null once the queue is empty, which leads to the final branch.
        currentDevice = deviceQueue.poll();
        if (currentDevice != null) {
            LogUtils.i(TAG, "connect the device " + currentDevice.getDeviceId() + ", dayPos = " + currentDevice.getDayPosition());
            // An already connected box skips connecting. If it needs no upgrade it is disconnected
            // and the next box is tried straight away.
            if (currentDevice.isConnected()) {
                upgradGroup.notifyViewConnectStatus(currentDevice.getDeviceId(), UpgradeViewGroup.CONNECTED);

                if (!tryPending(currentDevice)) {
                    currentDevice.disconnect();
                    connectNextDevice();
                }
            } else {
                upgradGroup.notifyViewConnectStatus(currentDevice.getDeviceId(), UpgradeViewGroup.CONNECTING);
                currentDevice.connect(new IOnConnectListener() {
                    @Override
                    public void onConnected(IBleDevice device) {
                        // The connect result can arrive after the screen is destroyed; returning
                        // early keeps it from touching views or moving the queue.
                        if (isDestroyed()) {
                            return;
                        }
                        LogUtils.i(TAG, "conected success device " + device.getDeviceId());

                        // Connected but not started, meaning a bound box that is not permitted or
                        // one whose version is current: the row is shown as finished and the queue
                        // moves on.
                        if (!tryPending((MemoBoxSevenDeviceEntity) device)) {
                            currentDevice.disconnect();
                            upgradGroup.notifyViewConnectStatus(device.getDeviceId(), UpgradeViewGroup.UPGRAD_FINISH);
                            connectNextDevice();
                        }
                    }

                    @Override
                    public void onConnectFailure(IBleDevice device) {
                        if (isDestroyed()) {
                            return;
                        }
                        upgradGroup.notifyViewConnectStatus(device.getDeviceId(), UpgradeViewGroup.CONNECT_ERROR);
                        // A failed connect marks the whole run as failed but does not stop it; the
                        // remaining boxes are still tried.
                        upgradeFailed = true;
                        LogUtils.i(TAG, "conected Failure device " + device.getDeviceId());
                        connectNextDevice();
                    }
                });
            }
        } else {
            // This is reached once the queue is empty, including when nothing was queued. A box
            // that failed turns the message into the failure one.
            finish();
            Toast.makeText(this, getString(upgradeFailed ? R.string.upgrade_error : R.string.activity_upgrade_force__success), Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onProtocolError(ProtocolAnalysisiErrorEvent errorEvent) {
        // A protocol error only marks the row; the queue is moved on by the upgrader's state
        // change, not here.
        upgradGroup.notifyViewConnectStatus(errorEvent.getDevice().getDeviceId(), UpgradeViewGroup.UPGRAD_ERROR);
    }

    @Override
    public void onUpdateUpgradeProgress(IUpgrader upgrader, int progress) {
        LogUtils.i(TAG, "progress = " + progress);
        // Progress is routed to the row by the upgradeable's key.
        upgradGroup.notifyViewProgress(upgrader.getUpgradeable().getKey(), progress);
    }

    @Override
    public void onUpgradeStateChanged(IUpgrader upgrader, int newStatus) {
        // The box is looked up by the upgrader's key and may be null, which is why the branches
        // below check it.
        MemoBoxSevenDeviceEntity sevenDeviceEntity =
                sevenSetDeviceEntity.fingdDeviceByID(upgrader.getUpgradeable().getKey());
        switch (newStatus) {
            // error states
            case IUpgrader.UPGRADE_STATE_CANCEL:
            // Cancel and error are handled the same way: stop listening, mark the row, disconnect
            // the box, record the failure and go on to the next box.
            case IUpgrader.UPGRADE_STATE_ERROR:
                upgrader.unregisterUpgradeListener(this);
                upgradGroup.notifyViewConnectStatus(upgrader.getUpgradeable().getKey(), UpgradeViewGroup.UPGRAD_ERROR);
                if (sevenDeviceEntity != null) sevenDeviceEntity.disconnect();
                LogUtils.i(TAG, "UPGRADE_STATE_ERROR");
                upgradeFailed = true;
                connectNextDevice();
                break;
            // upgrade finished
            case IUpgrader.UPGRADE_STATE_FINISH:
                // On success the new version is written to the entity and the bar is set to its
                // maximum; the box is not disconnected here.
                upgrader.unregisterUpgradeListener(this);
                if (sevenDeviceEntity != null)
                    sevenDeviceEntity.setVersion(upgrader.getTargetVersionName());
                upgradGroup.notifyViewProgress(upgrader.getUpgradeable().getKey(), IUpgrader.UPGRADE_PROGRESS_MAX);
                connectNextDevice();
                break;
            default:
        }

    }

    /**
     * Returns true only when an upgrader was started for the box; false means the caller should
     * move on.
     */
    private boolean tryPending(MemoBoxSevenDeviceEntity sevenDevice) {
        if (sevenDevice.isConnected()) {
            if (sevenDevice.isBind()) {

            } else {
            }
        }

        // A box that is bound but not permitted is never upgraded.
        if (sevenDevice.isBind() && sevenDevice.isPermitted() == false) {
            return false;
        }

        if (netUpgradeInfo != null) {
            if (UpgradeUtils.checkVersionForNet(sevenDevice, netUpgradeInfo.getNewVersion())) {
                pending(sevenDevice);
                return true;
            } else {
                return false;
            }
        } else {
            if (UpgradeUtils.checkVersion(sevenDevice, getApplicationContext())) {
                pending(sevenDevice);
                return true;
            } else {
                return false;
            }
        }
    }

    private void pending(MemoBoxSevenDeviceEntity sevenDevice) {
        LogUtils.i(TAG, "upgrade pending device id = " + sevenDevice.getDeviceId()
                + ", dayPos = " + sevenDevice.getDayPosition() + ", versiont = " + sevenDevice.getVersion());
        IUpgrader upgrader;
        if (netUpgradeInfo != null) {
            // The network info is set on the box's handler before fromNet, so the upgrader built
            // from it uses the network firmware.
            sevenDevice.getUpgradeHandler().setNetUpgradeInfo(netUpgradeInfo);
            upgrader = UpgradeManager.getInstance().obtainUpgrader(
                    sevenDevice
                            .getUpgradeHandler()
                            .fromNet());
        } else {
            upgrader = UpgradeManager.getInstance().obtainUpgrader(
                    sevenDevice
                            .getUpgradeHandler()
                            .setFirmwareFile(MemoUpgradeHelper.getLocalFirmwareFile(sevenDevice)));
        }
        // The listener is attached before pending runs, so the first progress and state events are
        // not missed. Keeping currentUpgrader lets onDestroy unregister it.
        upgrader.registerUpgradeListener(this);
        currentUpgrader = upgrader;
        final IUpgrader pendingUpgrader = upgrader;
        // pending runs after 500 ms; if the screen is destroyed first, onDestroy removes this
        // runnable and it never runs.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingUpgrader.pending();
            }
        }, 500);
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread.
     */
    private Handler myHandler = new Handler();

    private IUpgrader currentUpgrader;

    @Override
    public void onBackPressed() {
        // Back never calls super, so it does not close the screen. It shows a dialog telling the
        // user to tap upgrade before the run starts, or that upgrading is in progress after; the
        // cancel button is hidden.
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(R.string.dialog_exit_edit__title);
        dialog.setContent(upgradeButton.getVisibility() == View.VISIBLE ? getString(R.string.click_upgrade) : getString(R.string.upgrading));
        dialog.setOnPositiveClick(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.cancel.setVisibility(View.GONE);
        dialog.show();
    }
}
