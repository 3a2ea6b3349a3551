/*
 * Timer task that ends a scan started through the LE scanner API: it clears the manager's scanning
 * flag, stops the scan with the listener's ScanCallback, and notifies the manager's current
 * listener.
 */
package com.evrodor.boxble;

import android.annotation.TargetApi;
import android.os.Build;

import com.evrodor.boxble.listener.OnDeviceScanListener;

import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {
    OnDeviceScanListener listener;
    BLEManager manager;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run() {
        manager.scanning = false;
        manager.bluetoothAdapter.getBluetoothLeScanner().stopScan(listener.getScanCallback());
        manager.scanListener.onScanStop();
        manager.scanListener = null;
    }
}
