/*
 * Scans until match accepts a result, then stops the scan and reports that single device through
 * onDeviceFound. Raw results are posted to a main-looper handler so match runs on the main thread.
 * After a match, queued results are dropped so no second device is reported. The parent's default
 * timeout ends the scan if nothing matches.
 */
package com.jalrafen.lib.ble.scanner.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.utils.BleLogger;

@TargetApi(18)
public abstract class ScanForOneCallback extends TimeoutableBleScanCallback {

    private static final String TAG = ScanForOneCallback.class.getSimpleName();
    private static final int WHAT_ON_LE_SCAN = 2;

    public ScanForOneCallback(BleScanner bleScanner) {
        super(bleScanner);
    }

    private Handler eventHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_ON_LE_SCAN:
                    final BluetootchDeviceWrapper deviceWrapper = (BluetootchDeviceWrapper) msg.obj;
                    if (match(deviceWrapper)) {
                        BleLogger.i(TAG, "onMatch : " + deviceWrapper.device.getName() + " | " + deviceWrapper.device.getAddress() + " | rssi: " + deviceWrapper.rssi);
                        // Both handlers share the main looper's queue, so the stop message sent
                        // here is handled before the runnable posted below.
                        stopScan();
                        eventHandler.removeMessages(WHAT_ON_LE_SCAN);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onDeviceFound(deviceWrapper);
                            }
                        });
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    };

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        eventHandler.sendMessage(eventHandler.obtainMessage(WHAT_ON_LE_SCAN, new BluetootchDeviceWrapper(device, rssi, scanRecord)));
    }

    protected abstract boolean match(BluetootchDeviceWrapper deviceWrapper);

    protected abstract void onDeviceFound(BluetootchDeviceWrapper deviceWrapper);

    @Override
    public void onScanStopped() {
        super.onScanStopped();
        // Discards results that were queued after the match but before the stop took effect.
        eventHandler.removeMessages(WHAT_ON_LE_SCAN);
    }
}
