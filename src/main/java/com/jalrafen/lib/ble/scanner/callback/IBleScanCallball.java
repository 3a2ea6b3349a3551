/*
 * Extends the platform LE scan callback with notices for scan start, stop and start failure.
 */
package com.jalrafen.lib.ble.scanner.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;

@TargetApi(18)
public interface IBleScanCallball extends BluetoothAdapter.LeScanCallback {

    void onScanStarted();

    void onScanStopped();

    void onScanStartFailure();
}
