/*
 * Scan callback that accepts only the one device whose advertised id matches a target id given at
 * construction. A device must pass the same two-service-UUID test as the scan-for-all callback.
 * Its advertised deviceId is then converted with MemoDeviceUtils.convertToDiviceId and compared
 * with the target. The lifecycle hooks log the target id and otherwise defer to
 * ScanForOneCallback.
 */
package com.jalrafen.sdk.memobox.bledevice.callback;

import android.support.annotation.NonNull;

import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.scanner.callback.BleScanCallback;
import com.jalrafen.lib.ble.scanner.callback.ScanForOneCallback;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

import java.util.UUID;

/**
 * 扫描指定的Memo设备
 */
public abstract class MemoScanForOneCallback extends ScanForOneCallback {
    private static final String TAG = MemoScanForOneCallback.class.getSimpleName();
    private String targetDeviceId;

    public MemoScanForOneCallback(BleScanner scanner, @NonNull String targetDeviceId) {
        super(scanner);
        this.targetDeviceId = targetDeviceId;

    }

    @Override
    public void onScanStarted() {
        BleLogger.i(TAG, "start scan for target device_id: " + targetDeviceId);
        super.onScanStarted();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        BleLogger.timeout(TAG, "scan for target device_id: " + targetDeviceId);
    }

    @Override
    public void onScanStopped() {
        BleLogger.i(TAG, "stop scan for target device_id: " + targetDeviceId);
        super.onScanStopped();
    }

    @Override
    protected boolean match(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {
        boolean flag=false;
        MemoDeviceUtils.BleAdvertiseData data=MemoDeviceUtils.parseUuids(deviceWrapper.getScanRecord());

        for (UUID uuid : data.uuids) {
            if(uuid != null && AppConstants.UUID.MEMO_BOX_SERVICE_UUID.equals(uuid.toString())){
                flag=true;
                break;
            }else if(uuid != null && AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID.equals(uuid.toString())){
                flag=true;
                break;
            }
        }
        // Both tests must pass. A device advertising a Memo service UUID but a different converted
        // id is rejected. If the converted id is null, equals returns false rather than throwing,
        // because equals is called on the target.
        return flag&&(targetDeviceId.equals(MemoDeviceUtils.convertToDiviceId(data.deviceId)));
    }
}
