/*
 * Runs a firmware update end to end. downloadFirmware fetches the image, verifyChecksum compares
 * the file's MD5 with the expected value off the main thread, and on a match startDfu hands the
 * file to the Nordic DFU service for the box. As a DFU progress listener, it turns the service's
 * completion and error callbacks into UpgradeListener calls, which is how VersionFragment learns
 * the outcome. registerDfuListener must be called for those callbacks to arrive. Download and
 * checksum failures go straight to onUpgradeFailed.
 */
package com.evrodor.dingbox.update;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.common.SecurityUtil;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.service.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdatePresenter extends DfuProgressListenerAdapter implements
        UpdatePresenterImp {

    private Context context;
    private UpgradeListener upgradeListener;
    /**
     * Address of the box to flash; startDfu accepts it with or without colons.
     */
    private String deviceAddress;
    private String deviceName;

    /**
     * onUpgradeFailed and onUpgradeSuccess carry the outcome; onUpgradeFinished follows either one
     * only when the outcome came from the DFU service.
     */
    public interface UpgradeListener {
        void onUpgradeFailed();

        void onUpgradeSuccess();

        void onUpgradeFinished();
    }

    public UpdatePresenter(Context context, String address, String name) {
        this.context = context;
        this.deviceAddress = address;
        this.deviceName = name;
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    /**
     * 下载固件
     */
    public void downloadFirmware(String firmwareUrl, final String checksum) {
        // The matching base prefix is removed so that DownloadRetrofit can resolve the rest
        // against its own base URL; the prefix is chosen by a plain substring test for "https".
        String baseUrl = firmwareUrl.contains("https") ? "https://dl.firmware-host.example/" : "http://dl.firmware-host.example/";
        final String url = firmwareUrl.replace(baseUrl, "");
        DownloadRetrofit retrofit = new DownloadRetrofit(context);
        // On success the saved path goes to verifyChecksum; only download errors reach the
        // listener from this subscriber.
        retrofit.download(url, new BaseSubscriber<String>() {
            @Override
            public void onNext(String s) {
                verifyDownloaded(s);
            }

            public void verifyDownloaded(String msg) {
                verifyChecksum(checksum, msg);
            }

            @Override
            public void onFinish() {
                Log.e("VersionResponse", "-------loadfinish-------");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (upgradeListener != null)
                    upgradeListener.onUpgradeFailed();
            }
        });
    }

    /**
     * 校验固件
     *
     * @param checksum 校验码
     * @param filePath 保存路径
     */
    public void verifyChecksum(final String checksum, final String filePath) {
        // Hashing the whole file runs on a new thread, and the result is delivered on the main
        // thread.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                checkChecksum(subscriber);
            }

            public void checkChecksum(Subscriber<? super Boolean> subscriber) {
                String md5 = SecurityUtil.fileMd5Hex(filePath);
                // The comparison is exact and case-sensitive, so the expected value must use the
                // same letter case as fileMd5Hex.
                if (TextUtils.equals(checksum, md5)) {
                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    public void handleResult(boolean result) {
                        if (result) {
                            // A match starts DFU with the address and name given to the
                            // constructor; a mismatch reports failure and leaves the downloaded
                            // file in place.
                            startDfu(deviceAddress, deviceName, filePath);
                        } else if (upgradeListener != null) {
                            upgradeListener.onUpgradeFailed();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    public void registerDfuListener() {
        // Callbacks from the DFU service reach this object only while it is registered, using the
        // context given to the constructor.
        DfuServiceListenerHelper.registerProgressListener(context, this);
    }

    public void unregisterDfuListener() {
        DfuServiceListenerHelper.unregisterProgressListener(context, this);
    }

    /**
     * 开始升级固件
     *
     * @param zipPath 固件路径
     */
    public void startDfu(@NonNull String address, @NonNull String deviceName, @NonNull String zipPath) {
        // ota
        String tempAddress = address.contains(":") ? address : Utils.formatMacAddress(address);
        // A bare address is first put into colon-separated MAC form with Utils.formatMacAddress.
        // The bond is not kept, and the service runs without a notification.
        final DfuServiceInitiator starter = new DfuServiceInitiator(tempAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setDisableNotification(true);
        // The image is given as a file path rather than a Uri.
        starter.setZip(null, zipPath);
        // If a DFU service is already running, nothing is started and no listener call is made.
        // Otherwise the box's normal Bluetooth connection is closed first so the DFU service can
        // connect to the box.
        if (!isDfuServiceRunning()) {
            BoxManager.getInstance(context).getService().disconnect();
            starter.start(context, DfuService.class);
        }
    }

    /**
     * 检查DFU服务是否正在运行
     */
    public boolean isDfuServiceRunning() {
        // Looks for DfuService by class name among running services; on newer Android versions
        // getRunningServices is deprecated and lists only the caller's own services.
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        super.onDeviceConnected(deviceAddress);
        Log.e("DfuProgressListener", "--------onDeviceConnected--------" + deviceAddress);
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        super.onDfuProcessStarted(deviceAddress);
        Log.e("DfuProgressListener", "--------onDfuProcessStarted--------" + deviceAddress);
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
        Log.e("DfuProgressListener", "--------onProgressChanged----deviceAddress----" + deviceAddress + ", percent :" + percent + ", currentPart :" + currentPart + ", partsTotal :" + partsTotal);
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        super.onDeviceDisconnected(deviceAddress);
        Log.e("DfuProgressListener", "--------onDeviceDisconnected--------" + deviceAddress);
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        super.onDfuCompleted(deviceAddress);
        Log.e("DfuProgressListener", "--------onDfuCompleted--------" + deviceAddress);
        // Success is followed by finished, in that order; VersionFragment leaves onUpgradeFinished
        // empty.
        if (upgradeListener != null) {
            upgradeListener.onUpgradeSuccess();
            upgradeListener.onUpgradeFinished();
        }
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        super.onDfuAborted(deviceAddress);
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        super.onError(deviceAddress, error, errorType, message);
        Log.e("DfuProgressListener", "--------onError--------" + deviceAddress);
        // Any DFU error, whatever its type, is reported as a failure.
        if (upgradeListener != null) {
            upgradeListener.onUpgradeFailed();
            upgradeListener.onUpgradeFinished();
        }
    }
}
