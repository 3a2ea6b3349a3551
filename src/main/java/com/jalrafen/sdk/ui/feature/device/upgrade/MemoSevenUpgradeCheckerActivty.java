/*
 * Shows firmware update info for a set of up to seven devices and upgrades the qualifying ones one
 * after another. onStart registers a UI observer and asks for update info for the lowest-version
 * device; the reply fills upgradeInfo and setupData redraws the screen. The upgrade button builds
 * deviceQueue and calls connectNextDevice, which polls one device, connects it if needed and hands
 * it to an upgrader through tryPending and pending. Every connect failure, refused device, finish,
 * cancel or error calls connectNextDevice again, so the chain ends when the queue is empty and the
 * activity finishes with a toast chosen by upgradeFailed.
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
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgrader;
import com.jalrafen.sdk.memobox.bledevice.upgrade.UpgradeManager;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.ProtocolAnalysisiErrorEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.UpgradeViewGroup;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.UpgradeUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoSevenUpgradeCheckerActivty extends BaseActivity implements IUpgrader.IUpgradeListener {

    private final String TAG = MemoSevenUpgradeCheckerActivty.class.getSimpleName();
    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";
    private TextView versionInfoTextView;
    private TextView upgradeButton;
    private TextView firmwareDescriptionTextView;
    private TextView firmwareFileSizeTextView;
    private UpgradeViewGroup upgradGroup;
    private MemoBoxSevenSetDeviceEntity sevenSetDeviceEntity;
    /**
     * Devices still waiting to upgrade: filled by initUpgradeQueue and drained one per poll in
     * connectNextDevice; onBackPressed reads it together with currentDevice to decide whether a
     * run is in progress.
     */
    private Queue<MemoBoxSevenDeviceEntity> deviceQueue = new ConcurrentLinkedQueue<>();
    /**
     * Stays null until the observer gets a zero result code; while null, setupData keeps the
     * upgrade button hidden, so initUpgradeQueue and onDebounceClick can read it without a null
     * check.
     */
    private FirmwareUpgradeInfo upgradeInfo;
    /**
     * The device most recently polled from the queue; it becomes null when the queue is empty.
     */
    private MemoBoxSevenDeviceEntity currentDevice;
    /**
     * Kept only so onDestroy can unregister this activity from the last upgrader started.
     */
    private IUpgrader currentUpgrader;
    // Set when a queued device fails to connect or to upgrade.
    private boolean upgradeFailed;

    /**
     * Only the device id travels in the intent; onCreate looks the set up again through the device
     * manager.
     */
    public static Intent newIntent(Context context, MemoBoxDeviceEntity device) {
        Intent intent = new Intent(context, MemoSevenUpgradeCheckerActivty.class);
        intent.putExtra(ARG_DEVICE_ID, device.getDeviceId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_sevenbox_upgrade);
        // Lets onProtocolError receive bus events; the matching unregister is in onDestroy.
        EventBus.defaultBus().register(this);
        versionInfoTextView = (TextView) findViewById(R.id.version);
        upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this);
        firmwareDescriptionTextView = (TextView) findViewById(R.id.notes);
        firmwareFileSizeTextView = (TextView) findViewById(R.id.size);
        upgradGroup = (UpgradeViewGroup) findViewById(R.id.upgradGroup);
        upgradeButton.setOnClickListener(this);

        String deviceID = getIntent().getStringExtra(ARG_DEVICE_ID);
        if (TextUtils.isEmpty(deviceID)) {
            finish();
        } else {
            // The cast requires the id to belong to a seven-set entity. setupData runs here with
            // upgradeInfo still null, so the first screen shows the current version until the
            // server answers.
            sevenSetDeviceEntity = (MemoBoxSevenSetDeviceEntity) BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceID);
            mtitleCenter.setText(getString(R.string.upgrade));
            mtitleLeft.setText(getString(R.string.back));
            setupData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Update info is requested for the lowest-version device, so one offer covers the device
        // furthest behind. The observer is registered before the request is sent so the reply
        // cannot be missed.
        final MemoBoxSevenDeviceEntity minimumDevice = sevenSetDeviceEntity.getMinimumVersionDevice();
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
        BaseApplication.mQQCore.mBusinessManager.sendUpdateMemoBoxRomReq(minimumDevice);
    }


    /**
     * Shows "no new version" when upgradeInfo is null, when its new version is empty, or when it
     * equals the lowest device's version. Otherwise it shows the new version, the size in whole KB
     * by integer division (150000 bytes becomes 146KB), and the notes, and reveals the button.
     */
    protected void setupData() {
        MemoBoxSevenDeviceEntity minimumDevice = sevenSetDeviceEntity.getMinimumVersionDevice();
        if (upgradeInfo != null) {
            String newVersion = upgradeInfo.getNewVersion();
            if (StringUtils.isEmpty(newVersion) || newVersion.equals(minimumDevice.getVersion())) {
                versionInfoTextView.setText(getString(R.string.current_version, minimumDevice.getVersion()));
                firmwareFileSizeTextView.setText(getString(R.string.no_new_version));
                firmwareDescriptionTextView.setText(String.format(getString(R.string.default_version_desc), getString(R.string.app_name)));
                upgradeButton.setVisibility(View.GONE);
            } else {
                versionInfoTextView.setText(getString(R.string.new_version, upgradeInfo.getNewVersion()));
                firmwareFileSizeTextView.setText(upgradeInfo.getFirmwareSize() / 1024 + "KB");
                firmwareDescriptionTextView.setText(upgradeInfo.getDetail());
                upgradeButton.setVisibility(View.VISIBLE);
            }
        } else {
            versionInfoTextView.setText(getString(R.string.current_version, minimumDevice.getVersion()));
            firmwareFileSizeTextView.setText(getString(R.string.no_new_version));
            upgradeButton.setVisibility(View.GONE);
            firmwareDescriptionTextView.setText(String.format(getString(R.string.default_version_desc), getString(R.string.app_name)));
        }
    }

    /**
     * Checks slots 0 to 6 and queues each device that exists and passes the version check against
     * the new version. If none qualify, connectNextDevice finishes at once with the success toast,
     * because the button has just cleared upgradeFailed.
     */
    private void initUpgradeQueue() {
        for (int i = 0; i < 7; i++) {
            MemoBoxSevenDeviceEntity deviceEntity = sevenSetDeviceEntity.getDevice(i);
            if (deviceEntity != null && UpgradeUtils.checkVersionForNet(deviceEntity, upgradeInfo.getNewVersion())) {
                deviceQueue.add(sevenSetDeviceEntity.getDevice(i));
            }
        }
        connectNextDevice();
    }

    /**
     * Each call handles one device and is re-entered from callbacks, so at most one device is
     * connecting or upgrading at a time.
     */
    private void connectNextDevice() {
        currentDevice = deviceQueue.poll();
        if (currentDevice != null) {
            LogUtils.i(TAG, "connect the device " + currentDevice.getDeviceId() + ", dayPos = " + currentDevice.getDayPosition());
            // An already connected device goes straight to tryPending. If it is refused, it is
            // disconnected and the next device is tried recursively.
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
                        // Connect results can arrive after the activity closes; returning here
                        // stops both the UI update and the chain.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        LogUtils.i(TAG, "conected success device " + device.getDeviceId());
                        if (!tryPending((MemoBoxSevenDeviceEntity) device)) {
                            currentDevice.disconnect();
                            // A device that connected but was refused by tryPending is shown as
                            // already upgraded before moving on.
                            upgradGroup.notifyViewConnectStatus(device.getDeviceId(), UpgradeViewGroup.ALREADY_UPGRADED);
                            connectNextDevice();
                        }
                    }

                    @Override
                    public void onConnectFailure(IBleDevice device) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        upgradGroup.notifyViewConnectStatus(device.getDeviceId(), UpgradeViewGroup.CONNECT_ERROR);
                        // A failed connect marks the whole run as failed but does not stop the
                        // remaining devices.
                        upgradeFailed = true;
                        LogUtils.i(TAG, "conected Failure device " + device.getDeviceId());
                        connectNextDevice();
                    }
                });
            }
        } else {
            // An empty queue ends the run; finish is called first and the toast then reports
            // failure if any device failed.
            finish();
            Toast.makeText(this, getString(upgradeFailed ? R.string.upgrade_error : R.string.activity_upgrade_force__success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for a bound device without permission or for a device that fails the version
     * check. Otherwise it starts pending and returns true, and the callers then wait for upgrader
     * callbacks instead of moving on.
     */
    private boolean tryPending(MemoBoxSevenDeviceEntity sevenDevice) {
        if (sevenDevice.isConnected() && !sevenDevice.isBind()) {
        }
        if (sevenDevice.isBind() && !sevenDevice.isPermitted()) {
            return false;
        }
        if (UpgradeUtils.checkVersionForNet(sevenDevice, upgradeInfo.getNewVersion())) {
            pending(sevenDevice);
            return true;
        }
        return false;
    }

    /**
     * Attaches the server info to the device's upgrade handler, obtains an upgrader from it and
     * registers this activity as its listener. It then starts pending after 500 ms; that delayed
     * task is dropped in onDestroy and on a confirmed back press.
     */
    private void pending(final MemoBoxSevenDeviceEntity sevenDevice) {
        LogUtils.i(TAG, "upgrade pending device id = " + sevenDevice.getDeviceId() + ", dayPos = " + sevenDevice.getDayPosition() + ", versiont = " + sevenDevice.getVersion());
        sevenDevice.getUpgradeHandler().setNetUpgradeInfo(upgradeInfo);
        final IUpgrader upgrader = UpgradeManager.getInstance().obtainUpgrader(sevenDevice.getUpgradeHandler().fromNet());
        currentUpgrader = upgrader;
        upgrader.registerUpgradeListener(MemoSevenUpgradeCheckerActivty.this);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                upgrader.pending();
            }
        }, 500);
    }


    @Override
    public void onDebounceClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            // Resets each device's row for the target version, clears the failure flag from any
            // earlier run, and hides the button so a run cannot be started twice.
            upgradGroup.initData(sevenSetDeviceEntity, upgradeInfo.getNewVersion());
            upgradeFailed = false;
            initUpgradeQueue();
            upgradeButton.setVisibility(View.GONE);
        }
    }

    private void notifyUpgradeFailed(String alertTitle) {
        DialogUtils.alertDialg(this, alertTitle);
    }

    /**
     * Only marks the device's row as failed; the queue and the current upgrader are left
     * untouched.
     */
    @Subscribe
    public void onProtocolError(ProtocolAnalysisiErrorEvent errorEvent) {
        upgradGroup.notifyViewConnectStatus(errorEvent.getDevice().getDeviceId(), UpgradeViewGroup.UPGRAD_ERROR);
    }

    /**
     * Created with the activity and used for the delayed pending() calls, so those run on the main
     * thread.
     */
    private Handler myHandler = new Handler();

    @Override
    public void onUpdateUpgradeProgress(final IUpgrader upgrader, final int progress) {
        // The upgradeable key is used as the device id for the row lookup, matching
        // fingdDeviceByID below.
        upgradGroup.notifyViewProgress(upgrader.getUpgradeable().getKey(), progress);
    }

    @Override
    public void onUpgradeStateChanged(final IUpgrader upgrader, final int newState) {
        // The lookup can return null, so both branches guard before touching the entity.
        MemoBoxSevenDeviceEntity sevenDeviceEntity = sevenSetDeviceEntity.fingdDeviceByID(upgrader.getUpgradeable().getKey());
        switch (newState) {
            case IUpgrader.UPGRADE_STATE_FINISH:
                upgrader.unregisterUpgradeListener(this);
                if (sevenDeviceEntity != null) {
                    // Storing the target version on the entity lets later version checks and
                    // setupData treat this device as current.
                    sevenDeviceEntity.setVersion(upgrader.getTargetVersionName());
                }
                upgradGroup.notifyViewProgress(upgrader.getUpgradeable().getKey(), IUpgrader.UPGRADE_PROGRESS_MAX);
                connectNextDevice();
                break;
            case IUpgrader.UPGRADE_STATE_CANCEL:
            // Cancel and error are handled alike: the row is marked failed, the device is
            // disconnected and the chain continues with the next device.
            case IUpgrader.UPGRADE_STATE_ERROR:
                upgrader.unregisterUpgradeListener(this);
                upgradGroup.notifyViewConnectStatus(upgrader.getUpgradeable().getKey(), UpgradeViewGroup.UPGRAD_ERROR);
                if (sevenDeviceEntity != null) {
                    sevenDeviceEntity.disconnect();
                }
                LogUtils.i(TAG, "UPGRADE_STATE_ERROR");
                upgradeFailed = true;
                connectNextDevice();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending() still waiting in its 500 ms delay so it cannot start after the
        // activity is gone.
        myHandler.removeCallbacksAndMessages(null);
        if (currentUpgrader != null) {
            currentUpgrader.unregisterUpgradeListener(this);
        }
        EventBus.defaultBus().unregister(this);
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
    }

    /**
     * Handles only the firmware update reply. It unregisters itself on the first reply, so later
     * replies are ignored, and it switches to the UI thread because it touches views. A non-zero
     * code changes nothing, and forced-update info closes this screen instead of showing it.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            final MemoBoxDeviceEntity device = (MemoBoxDeviceEntity) msg.obj;
            switch (msg.mCmdCode) {
                // response to the firmware update request
                case JalrafenMessageCommon.Command.TN_CMD_UPDATE_MEMOBOX_ROM:
                    BaseApplication.mQQCore.mObserverManger.unRegisterObserver(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msg.code == 0) {
                                upgradeInfo = device.getUpgradeHandler().getNetUpgradeInfo();
                                if (upgradeInfo.isForceUpdate()) {
                                    finish();
                                } else {
                                    setupData();
                                }
                            }
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // A run counts as in progress while devices are queued or one is current. Confirming
        // clears the queue, drops the delayed pending task and cancels every upgrader in the
        // manager before leaving; the negative button does nothing.
        if (deviceQueue.peek() != null || currentDevice != null) {
            BaseDialog dialog = new BaseDialog(this);
            dialog.setTitle(R.string.dialog_exit_edit__title);
            dialog.setContent(getString(R.string.cancel_upgrade));
            dialog.setOnPositiveClick(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceQueue.clear();
                    myHandler.removeCallbacksAndMessages(null);
                    UpgradeManager.getInstance().cancelAll();
                    MemoSevenUpgradeCheckerActivty.super.onBackPressed();
                }
            });
            dialog.setOnNegativeClick(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }
}
