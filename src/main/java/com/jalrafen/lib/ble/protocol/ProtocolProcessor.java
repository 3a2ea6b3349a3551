/*
 * Base class for device protocol handlers. Subclasses must handle service discovery and may
 * override characteristic changes, which are ignored by default. They report readiness through
 * notifyDeviceReady to the one registered listener, which may be unset.
 */
package com.jalrafen.lib.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.jalrafen.lib.ble.utils.BleLogger;

public abstract class ProtocolProcessor {
    private static final String TAG = ProtocolProcessor.class.getSimpleName();
    private IOnDeviceReadyListener onDeviceReadyListener;

    /**
     * Every call is logged; with no listener set, the readiness value is only logged.
     */
    protected void notifyDeviceReady(boolean deviceReady) {
        BleLogger.i(TAG, "notifyDeviceReady: " + deviceReady);
        if (onDeviceReadyListener != null)
            onDeviceReadyListener.onDeviceReady(deviceReady);
    }

    public void setOnDeviceReadyListener(IOnDeviceReadyListener onDeviceReadyListener) {
        this.onDeviceReadyListener = onDeviceReadyListener;
    }

    public abstract boolean onServicesDiscovered(BluetoothGatt gatt, int status);

    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
    }

    public interface IOnDeviceReadyListener {
        void onDeviceReady(boolean deviceReady);
    }
}
