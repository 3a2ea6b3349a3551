/*
 * Collects LE scan results and hands them to onDeviceFound at most once every 1200 ms, keeping
 * only the strongest matching device seen since the last hand-off. Each raw result is posted to a
 * main-looper handler, which holds one pending device. A repeating peek message, started when the
 * scan starts, takes and clears that pending device and reports it. Stopping the scan drops queued
 * results and peeks and clears the pending device, while the 30-second timeout is enforced by the
 * parent.
 */
package com.jalrafen.lib.ble.scanner.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.utils.BleLogger;

public abstract class ScanForAllCallback extends TimeoutableBleScanCallback {

    private static final String TAG = ScanForAllCallback.class.getSimpleName();
    private static final long PEEK_INTERVAL_MILLIS = 1200L;
    private static final int WHAT_PEEK = 1;
    private static final int WHAT_ON_LE_SCAN = 2;

    private Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PEEK:
                    final BluetootchDeviceWrapper wrapper;
                    // Inside the handler, this is the handler itself, the same monitor
                    // onScanStopped takes through eventHandler.
                    synchronized (this) { // 这里有必要加锁吗？adb log需要这么多次peek么？
                        wrapper = pendingDevice;
                        pendingDevice = null;
                    }
                    if (wrapper != null) {
                        BleLogger.i(TAG, "dispatch device found: " + wrapper.device.getName() + "-" + wrapper.device.getAddress());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                BleLogger.i(TAG, "onMatch : " + wrapper.device.getName() + " | " + wrapper.device.getAddress() + " | rssi: " + wrapper.rssi);
                                onDeviceFound(wrapper);
                            }
                        });
                    }
                    // The peek reschedules itself every time, even when nothing was pending, until
                    // onScanStopped removes it.
                    sendEmptyMessageDelayed(WHAT_PEEK, PEEK_INTERVAL_MILLIS);
                    break;
                case WHAT_ON_LE_SCAN:
                    synchronized (this) {
                        BluetootchDeviceWrapper deviceWrapper = (BluetootchDeviceWrapper) msg.obj;
                        // A result becomes pending if nothing is pending and it matches, or if it
                        // has a higher RSSI than the pending one, is a different device and
                        // matches. For example, pending -70 and new -60 from another device
                        // replaces it, while a stronger reading of the same device is ignored.
                        if (pendingDevice == null && match(deviceWrapper) ||
                                pendingDevice != null && deviceWrapper.rssi > pendingDevice.rssi
                                        && !deviceWrapper.device.equals(pendingDevice.device)
                                        && match(deviceWrapper)) {
                            if (pendingDevice != null) {
                                BleLogger.i(TAG, "Change pending Device for BETTER rssi : " + pendingDevice.rssi + " -> " + deviceWrapper.rssi);
                            }
                            pendingDevice = deviceWrapper;
                        }
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Best candidate since the last peek, read and written under the handler's monitor.
     */
    private BluetootchDeviceWrapper pendingDevice = null;

    public ScanForAllCallback(BleScanner bleScanner) {
        super(bleScanner, 30000);
    }

    @Override
    public void onScanStarted() {
        super.onScanStarted();
        eventHandler.sendEmptyMessageDelayed(WHAT_PEEK, PEEK_INTERVAL_MILLIS);
    }

    @Override
    public void onScanStopped() {
        super.onScanStopped();
        eventHandler.removeMessages(WHAT_ON_LE_SCAN);
        eventHandler.removeMessages(WHAT_PEEK);
        synchronized (eventHandler) {
            pendingDevice = null;
        }
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super.onLeScan(device, rssi, scanRecord);
        eventHandler.sendMessage(eventHandler.obtainMessage(WHAT_ON_LE_SCAN, new BluetootchDeviceWrapper(device, rssi, scanRecord)));
    }

    /**
     * Accepts every device unless a subclass narrows it.
     */
    protected boolean match(BluetootchDeviceWrapper deviceWrapper) {
        return true;
    }

    protected abstract void onDeviceFound(BluetootchDeviceWrapper deviceWrapper);
}
