/*
 * Adds a timeout to scan callbacks: when the scan starts, it registers itself with the shared
 * timeout manager for timeoutMillis (30 s unless given), and on timeout it asks the scanner to
 * stop. The scanner's stop path ends in onScanStopped, which removes the schedule, so subclasses
 * that override these hooks must call super.
 */
package com.jalrafen.lib.ble.scanner.callback;

import android.support.annotation.CallSuper;

import com.jalrafen.lib.ble.scanner.BleScanner;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.lib.ble.utils.TimeoutManager;

public abstract class TimeoutableBleScanCallback extends BleScanCallback implements TimeoutManager.ITimeoutable {

    private static final String TAG = TimeoutableBleScanCallback.class.getSimpleName();

    private static final long TIMEOUT_MILLIS_DEFAULT = 30 * 1000;

    private long timeoutMillis = TIMEOUT_MILLIS_DEFAULT;

    protected BleScanner bleScanner;

    public TimeoutableBleScanCallback(BleScanner bleScanner) {
        this.bleScanner = bleScanner;
    }

    public TimeoutableBleScanCallback(BleScanner bleScanner, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        this.bleScanner = bleScanner;
    }

    @Override
    @CallSuper
    public void onTimeout() {
        BleLogger.timeout(TAG, "scan timeout");
        stopScan();
    }

    /**
     * Posts a stop through the scanner, passing this callback so the scan started with it is the
     * one stopped.
     */
    @CallSuper
    protected void stopScan() {
        bleScanner.stopScan(this);
    }

    @CallSuper
    @Override
    public void onScanStarted() {
        TimeoutManager.getInstance().scheduleTimeout(this, timeoutMillis);
    }

    @CallSuper
    @Override
    public void onScanStopped() {
        TimeoutManager.getInstance().removeSchedule(this);
    }
}
