/*
 * Reports whether a disconnect request for a device succeeded or failed.
 */
package com.jalrafen.lib.ble.listener;

import com.jalrafen.lib.ble.device.IBleDevice;

public interface IOnDisconnectListener {
    void onDisconnected(IBleDevice bleDevice);

    void onDisconnectFailure(IBleDevice bleDevice);
}
