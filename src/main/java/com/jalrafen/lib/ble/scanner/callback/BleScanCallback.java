package com.jalrafen.lib.ble.scanner.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;

/**
 * Base of the scan callbacks BleScanner drives. Scan results arrive in onLeScan; subclasses wrap
 * them in BluetootchDeviceWrapper.
 */
@TargetApi(18)
public abstract class BleScanCallback implements IBleScanCallball {

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    @Override
    public void onScanStartFailure() {
    }

    /**
     * One scan result: the device, its signal strength and the raw advertisement.
     */
    public static class BluetootchDeviceWrapper {
        public final BluetoothDevice device;
        public final int rssi;
        public final byte[] scanRecord;

        public BluetootchDeviceWrapper(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getRssi() {
            return rssi;
        }

        public byte[] getScanRecord() {
            return scanRecord;
        }
    }
}
