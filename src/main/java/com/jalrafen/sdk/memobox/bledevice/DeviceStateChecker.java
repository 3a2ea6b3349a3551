/*
 * Checks MemoBox devices reported on the event bus, and uploads a device's status at most once per
 * calendar day once it is connected, bound, permitted and on acceptable firmware. The constructor
 * subscribes the instance to the bus, so events arrive only after one is created. A bound but
 * unpermitted device gets a force-pair dialog posted to the main thread while the app is in the
 * foreground. A static id set, guarded by the class lock, keeps at most one pending dialog per
 * device. A mandatory firmware upgrade fails the check and starts the upgrade flow instead.
 */
package com.jalrafen.sdk.memobox.bledevice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AppLifecycleManager;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoBoxFirmwareVersion;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHelper;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceAddedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceVersionInfoUpdateEvent;
import com.jalrafen.sdk.ui.feature.device.add.ForceParingActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DeviceStateChecker {
    private static final String TAG = DeviceStateChecker.class.getSimpleName();
    /**
     * Ids whose force-pair dialog is queued or showing. Because add returns false for a duplicate
     * id, a repeat check while one is pending posts nothing.
     */
    private static Set<String> deviceInForcePairing = new HashSet<>();
    /**
     * Posts dialog work to the main looper, whatever thread the check runs on.
     */
    private static Handler eventHandler = new Handler(Looper.getMainLooper());
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DeviceStateChecker() {
        EventBus.defaultBus().register(this);
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        MemoBoxDeviceEntity device = event.getDevice();
        // The outer isConnected short-circuits, so a disconnected device never reaches check and
        // its dialog or upgrade side effects.
        if (device.isConnected() && check(event.getDevice())) {
            uploadDeviceState(device);
            BleLogger.i(TAG, device.getVersion(), device);
        }
    }

    // Reports the device status at most once per calendar day
    private void uploadDeviceState(MemoBoxDeviceEntity device) {
        if (!BaseApplication.mQQCore.mAccountManager.isGuest() && !device.isAppVirtualBox()) {
            long currentTime = System.currentTimeMillis();
            // Compares formatted day strings rather than elapsed time. A sync at 23:50 followed by
            // an event at 00:10 uploads again, while one ten hours later on the same day does not.
            if (!dateFormat.format(new Date(device.getLastSyncDeviceStatusTime())).equals(dateFormat.format(new Date(currentTime)))) {
                LogUtils.i(TAG, "upload device status to server");
                BaseApplication.mQQCore.mBusinessManager.sendDeviceStatusReport(device);
                BaseApplication.mQQCore.mBusinessManager.sendUpdateMemoBoxRomReq(device);
                // The time is stored and saved only after both requests are issued, so later
                // events on the same day skip the upload.
                device.setLastSyncDeviceStatusTime(currentTime);
                device.saveToDB();
            }
        }
    }

    @Subscribe
    public void on(DeviceVersionInfoUpdateEvent event) {
        // Runs the check only for its side effects, the force-pair dialog or the upgrade prompt;
        // no upload follows.
        check(event.getDevice());
    }

    @Subscribe
    public void on(DeviceAddedEvent event) {
        if (check(event.getDevice())) {
            uploadDeviceState(event.getDevice());
        }
    }

    public static boolean check(final MemoBoxDeviceEntity device) {
        // Order matters: the later checks can show a dialog or start an upgrade, so they run only
        // for connected, bound devices, and checkVersion is skipped once permission fails.
        return device.isConnected() && device.isBind() && checkPermitted(device) && checkVersion(device);
    }

    public static boolean checkPermitted(final MemoBoxDeviceEntity device) {
        boolean permitted = true;
        if (device.isBind() && !device.isPermitted()) {
            permitted = false;
            if (AppLifecycleManager.getInstance().isRunningForeground()) {
                synchronized (DeviceStateChecker.class) {
                    if (deviceInForcePairing.add(device.getDeviceId())) {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showForcePairDialog(device);
                            }
                        });
                    }
                }
            }
        }

        return permitted;
    }

    private static void showForcePairDialog(final MemoBoxDeviceEntity device) {
        Activity activity = AppLifecycleManager.getInstance().getCurrentRunningActivity();
        if (activity != null) {
            final BaseDialog forcePairDialog = new BaseDialog(activity);
            forcePairDialog.setTitle(activity.getString(R.string.reforce_pair_title, device.getName()));
            forcePairDialog.setOnPositiveClick(activity.getString(R.string.reforce_pair), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AppLifecycleManager.getInstance().getCurrentRunningActivity(), ForceParingActivity.class);
                    intent.putExtra("bleAddress", device.getDeviceId());
                    activity.startActivity(intent);
                }
            });

            forcePairDialog.setOnNegativeClick(activity.getString(R.string.delete_device), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseApplication.mQQCore.mMemoBoxDeviceManager.unbind(device);
                }
            });

            // Dismissal frees the id, so a later check can show the dialog again.
            forcePairDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    synchronized (DeviceStateChecker.class) {
                        deviceInForcePairing.remove(device.getDeviceId());
                    }
                }
            });

            forcePairDialog.setCancelable(false);
            forcePairDialog.show();
        } else {
            // With no current activity no dialog is shown, so the id is released to let a later
            // check retry.
            synchronized (DeviceStateChecker.class) {
                deviceInForcePairing.remove(device.getDeviceId());
            }
        }
    }

    public static boolean checkVersion(MemoBoxDeviceEntity device) {
        // In the background the version counts as acceptable, so check can still pass.
        if (AppLifecycleManager.getInstance().isRunningForeground()) {
            MemoBoxFirmwareVersion version = new MemoBoxFirmwareVersion(device.getVersion());
            Activity activity = AppLifecycleManager.getInstance().getCurrentRunningActivity();
            // Returning false blocks the status upload until the firmware no longer needs a
            // mandatory upgrade.
            if (activity != null && version.isValid() && version.isNeedMustUpgrade(activity) && device.isBind()) {
                MemoUpgradeHelper.tryToUpgrade(activity, device);
                return false;
            }
        }

        return true;
    }
}
