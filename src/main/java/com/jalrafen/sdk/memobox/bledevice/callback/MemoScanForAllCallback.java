/*
 * Scan callback that accepts any advertising device whose scan record lists either of two service
 * UUIDs defined in AppConstants. Each scan result's record is parsed by
 * MemoDeviceUtils.parseUuids, and the parsed UUIDs are compared as strings. The start, timeout and
 * stop hooks add a log line and otherwise defer to ScanForAllCallback.
 */
package com.jalrafen.sdk.memobox.bledevice.callback;

import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.scanner.callback.BleScanCallback;
import com.jalrafen.lib.ble.scanner.callback.ScanForAllCallback;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

import java.util.UUID;

public abstract class MemoScanForAllCallback extends ScanForAllCallback {
    private static final String TAG = MemoScanForAllCallback.class.getSimpleName();

    public MemoScanForAllCallback(BleScanner scanner) {
        super(scanner);
    }

    @Override
    protected boolean match(BleScanCallback.BluetootchDeviceWrapper deviceWrapper) {
        // The result stays false unless a parsed UUID's string form equals one of the two
        // constants. Null entries are skipped, the first match ends the loop, and an empty UUID
        // list returns false.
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
        return flag;

    }
    @Override
    public void onScanStarted() {
        BleLogger.i(TAG, "start scan for all device" );
        super.onScanStarted();
    }

    @Override
    public void onTimeout() {
        // The base timeout handling runs first and the log line follows, the reverse of the start
        // and stop hooks.
        super.onTimeout();
        BleLogger.timeout(TAG, "scan for all device");
    }

    @Override
    public void onScanStopped() {
        BleLogger.i(TAG, "stop scan for all device" );
        super.onScanStopped();
    }

}
