/*
 * Library entry point that BleLib implements: init must run once before registerBleDevice, which
 * gives a device its connector.
 */
package com.jalrafen.lib.ble;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.utils.BleLogger;

public interface IBleConnectionManager {
    void init(@NonNull Context context, @NonNull IBleProcessor bleProcessor, BleLogger.ILogger logger);

    void registerBleDevice(Context context, IBleDevice device);
}
