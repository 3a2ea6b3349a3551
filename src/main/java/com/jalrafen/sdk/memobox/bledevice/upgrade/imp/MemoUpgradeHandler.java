/*
 * Runs one device's firmware upgrade as a lifecycle that subclasses fill in through four hooks.
 * startUpgrade connects if needed, registers for connection changes and calls onStartUpgrade.
 * Later notifySuccess, notifyError or cancelUpgrade ends the run, and isUpgrading makes only the
 * first of them take effect, so each hook and stater callback fires once per run. A disconnect
 * during a run is reported as an error. setFirmwareFile supplies both the file subclasses read
 * through firmwareFile and the name returned by getTargetVersion.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp;

import android.os.Handler;
import android.os.Looper;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.IOnConnectListener;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgradeable;
import com.jalrafen.sdk.memobox.bledevice.upgrade.Upgrader;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MemoUpgradeHandler implements IUpgradeable, IConnectionStateChangedListener {

    private AtomicBoolean isUpgrading = new AtomicBoolean(false);

    private Upgrader.IUpgradeStater upgradeStater;

    /**
     * Main-thread handler; used here for the delayed disconnect after success.
     */
    protected Handler eventHandler = new Handler(Looper.getMainLooper());

    private MemoBoxDeviceEntity device;

    public MemoUpgradeHandler(MemoBoxDeviceEntity device) {
        this.device = device;
    }

    public MemoBoxDeviceEntity getDevice() {
        return device;
    }

    @Override
    public final String getKey() {
        return device.getDeviceId();
    }

    protected File firmwareFile;
    private String targetVersion;

    public MemoUpgradeHandler setFirmwareFile(File firmwareFile) {
        this.firmwareFile = firmwareFile;
        String fileName = firmwareFile.getName();
        targetVersion = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
        return this;
    }

    protected abstract void onUpgradeSuccess();

    protected abstract void onUpgradeError();

    protected abstract void onStartUpgrade();

    protected abstract void onCancelUpgrade();

    @Override
    public String getTargetVersion() {
        return targetVersion != null ? targetVersion: "Null";
    }

    @Override
    public void startUpgrade(final Upgrader.IUpgradeStater upgradeStater) {
        // A call made while a run is active is ignored, and the stater passed with it is never
        // used.
        if (isUpgrading.compareAndSet(false, true)) {
            this.upgradeStater = upgradeStater;
            if (getDevice().isConnected()) {
                getDevice().getConnector().registerConnectionStateChangedListener(this);
                onStartUpgrade();
            } else {
                // When not connected, it connects first; a connect failure goes through
                // notifyError and ends the run that just began.
                getDevice().connect(new IOnConnectListener() {
                    @Override
                    public void onConnected(IBleDevice device) {
                        getDevice().getConnector().registerConnectionStateChangedListener(MemoUpgradeHandler.this);
                        onStartUpgrade();
                    }

                    @Override
                    public void onConnectFailure(IBleDevice device) {
                        notifyError();
                    }
                });
            }
        }
    }

    public boolean isUpgrading() {
        return isUpgrading.get();
    }

    private NetUpgradeHandler netUpgradeHandler;

    /**
     * Created once and reused; it reads the net upgrade info from this handler each time it
     * starts.
     */
    public NetUpgradeHandler fromNet() {
        if (netUpgradeHandler == null) {
            netUpgradeHandler = new NetUpgradeHandler(this);
        }
        return netUpgradeHandler;
    }

    @Override
    public void onConnectionStateChanged(IBleDevice device) {
        // Any disconnect during a run ends it as an error. The cast assumes the listener is
        // registered only on MemoBoxDeviceEntity devices.
        MemoBoxDeviceEntity memoBoxDeviceEntity = (MemoBoxDeviceEntity) device;
        if (memoBoxDeviceEntity.isDisconnected()) {
            notifyError();
        }
    }

    @Override
    public void cancelUpgrade() {
        if (isUpgrading.compareAndSet(true, false)) {
            getDevice().getConnector().unregisterConnectionStateChangedListener(MemoUpgradeHandler.this);
            onCancelUpgrade();
        }
    }

    public void notifyUpgradeProgress(int upgradeProgress) {
        // Progress that arrives after the run has ended or been cancelled is dropped.
        if (isUpgrading.get()) {
            upgradeStater.updateProgress(upgradeProgress);
        }
    }

    public void notifyError() {
        // compareAndSet lets only the first ending call act, and it unregisters the listener so a
        // later disconnect is not reported again.
        if (isUpgrading.compareAndSet(true, false)) {
            getDevice().getConnector().unregisterConnectionStateChangedListener(MemoUpgradeHandler.this);
            onUpgradeError();
            upgradeStater.errer();
        }
    }

    public void notifySuccess() {
        if (isUpgrading.compareAndSet(true, false)) {
            getDevice().getConnector().unregisterConnectionStateChangedListener(MemoUpgradeHandler.this);
            this.onUpgradeSuccess();
            upgradeStater.finish();
            // 升级完成断开连接
            eventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDevice().disconnect(null);
                }
            }, 200);
        }
    }

    private FirmwareUpgradeInfo netUpgradeInfo;

    public void setNetUpgradeInfo(FirmwareUpgradeInfo netUpgradeInfo) {
        this.netUpgradeInfo = netUpgradeInfo;
    }

    public FirmwareUpgradeInfo getNetUpgradeInfo() {
        return netUpgradeInfo;
    }
}
