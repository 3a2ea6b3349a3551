/*
 * Five hooks mirror BluetoothGattCallback's characteristic read, change and write callbacks and
 * its descriptor read and write callbacks, with the same arguments. The class is abstract although
 * none of its methods are, so a subclass overrides only the hooks it needs.
 */
package com.jalrafen.lib.ble.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Sees GATT callbacks before the connector's own handling; returning true consumes the event.
 * Every callback consumes nothing unless overridden.
 */
public abstract class OnBluetoothGattCallbackListener {
    public boolean onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return false;
    }

    /**
     * There is no status argument here, because a change notification carries none.
     */
    public boolean onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return false;
    }

    public boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return false;
    }

    public boolean onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return false;
    }
}
