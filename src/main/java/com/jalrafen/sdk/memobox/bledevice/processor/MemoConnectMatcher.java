/*
 * Decides whether a scan result is the specific MemoBox being connected to: the advertisement must
 * list either MemoBox service UUID, and its converted id must equal the target device's id.
 */
package com.jalrafen.sdk.memobox.bledevice.processor;

import android.bluetooth.BluetoothDevice;

import com.jalrafen.lib.ble.BleConnector;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

import java.util.UUID;

public class MemoConnectMatcher implements BleConnector.IConnectMatcher {
    private static final String TAG = MemoConnectMatcher.class.getSimpleName();
    @Override
    public boolean match(IBleDevice matchDevice, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        boolean isMatch = false;
        MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);

        // Null UUID entries are skipped, and the first recognised service UUID ends the loop.
        for (UUID uuid : data.uuids) {
            if (uuid != null && AppConstants.UUID.MEMO_BOX_SERVICE_UUID.equals(uuid.toString())) {
                isMatch = true;
                break;
            } else if (uuid != null && AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID.equals(uuid.toString())) {
                isMatch = true;
                break;
            }
        }

        // Unlike discovery matching, no dayPos or already-known check applies here; the target's
        // getDeviceId must be non-null or equals throws NullPointerException.
        isMatch &= matchDevice.getDeviceId().equals(MemoDeviceUtils.convertToDiviceId(data.deviceId));

        if (isMatch) {
            BleLogger.i(TAG, "on found: " + bluetoothDevice.getAddress() + " match target? " + isMatch);
            BleLogger.i(TAG, "new version protocol?:" + data.isNewProtoVersion);
        }

        return isMatch;
    }
}
