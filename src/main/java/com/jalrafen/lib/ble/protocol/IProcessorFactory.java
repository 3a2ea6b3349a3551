/*
 * Builds a protocol processor for a device from its IO handle, state and scan record.
 */
package com.jalrafen.lib.ble.protocol;

import android.bluetooth.BluetoothDevice;

import com.jalrafen.lib.ble.engine.IBleIO;

public interface IProcessorFactory {
    ProtocolProcessor getProcessor(BluetoothDevice device, IBleIO io, int state, byte[] scanRecord);
}
