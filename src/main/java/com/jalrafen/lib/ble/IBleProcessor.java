/*
 * Supplies the device-specific behaviour the library delegates to: an id derived from raw scan
 * data, device creation, and per-device connect matchers, protocol factories and the discovery
 * filter.
 */
package com.jalrafen.lib.ble;

import android.bluetooth.BluetoothDevice;

import com.jalrafen.lib.ble.device.IBleDevice;
import com.jalrafen.lib.ble.protocol.IProcessorFactory;

public interface IBleProcessor {
    String getDeviceId(BluetoothDevice device, int rssi, byte[] scanRecord);

    IBleDevice createDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    BleConnector.IConnectMatcher getConnectMatcher(IBleDevice device);

    IProcessorFactory getProtocolProcessorFactory(IBleDevice device);

    BleDeviceDiscovery.IDiscoveryMatcher getDiscoveryMatcher();
}
