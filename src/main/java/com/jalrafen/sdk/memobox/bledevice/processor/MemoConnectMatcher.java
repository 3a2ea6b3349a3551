package com.jalrafen.sdk.memobox.bledevice.processor;

import android.bluetooth.BluetoothDevice;

import com.jalrafen.lib.ble.BleConnector;
import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.utils.tools.MemoDeviceUtils;

import java.util.UUID;

/**
 * Accepts a scan result only if it carries a MemoBox service UUID and the same device id as the
 * target.
 */
public class MemoConnectMatcher implements BleConnector.IConnectMatcher {
    private static final String TAG = MemoConnectMatcher.class.getSimpleName();
    @Override
    public boolean match(IBleDevice matchDevice, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        boolean isMatch = false;
        MemoDeviceUtils.BleAdvertiseData data = MemoDeviceUtils.parseUuids(scanRecord);

        for (UUID uuid : data.uuids) {
            if (uuid != null && "f000fff0-0451-4000-b000-000000000000".equals(uuid.toString())) {
                isMatch = true;
                break;
            } else if (uuid != null && "0000fee7-0000-1000-8000-00805f9b34fb".equals(uuid.toString())) {
                isMatch = true;
                break;
            }
        }

        // The target's device id is dereferenced here, so it must not be null.
        isMatch &= matchDevice.getDeviceId().equals(MemoDeviceUtils.convertToDiviceId(data.deviceId));

        if (isMatch) {
            BleLogger.i(TAG, "on found: " + bluetoothDevice.getAddress() + " match target? " + isMatch);
            BleLogger.i(TAG, "new version protocol?:" + data.isNewProtoVersion);
        }

        return isMatch;
    }
}
