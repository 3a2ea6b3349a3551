/*
 * Reports the outcome of a connection attempt for a device, success or failure.
 */
package com.jalrafen.lib.ble.listener;

import com.jalrafen.lib.ble.device.IBleDevice;

public interface IOnConnectListener {
    void onConnected(IBleDevice bleDevice);

    void onConnectFailure(IBleDevice bleDevice);
}
