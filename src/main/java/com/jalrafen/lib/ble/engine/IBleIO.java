/*
 * Entry points for reads and writes: by service and characteristic UUID strings, by characteristic
 * or descriptor object, or as prebuilt jobs. In BleEngine each call schedules a job and reports
 * its result to the given listener, if there is one.
 */
package com.jalrafen.lib.ble.engine;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jalrafen.lib.ble.engine.job.IWriteJob;
import com.jalrafen.lib.ble.listener.IOnReadDataListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;

public interface IBleIO {

    /**
     * Jobs passed together in one call share one task id and one listener in BleEngine.
     */
    void write(IOnWriteDataListener listener, IWriteJob... jobs);

    void write(String serviceUUID, String characteristicUUID, byte[] value, IOnWriteDataListener listener);

    void write(String serviceUUID, String characteristicUUID, byte[] value, int writeType, IOnWriteDataListener listener);

    void write(BluetoothGattCharacteristic characteristic, IOnWriteDataListener listener);

    void write(BluetoothGattDescriptor descriptor, IOnWriteDataListener listener);

    void read(String serviceUUID, String characteristicUUID, IOnReadDataListener listener);

    void read(BluetoothGattCharacteristic characteristic, IOnReadDataListener listener);

    /**
     * construct new write job
     * @param serviceUUID serviceUUID
     * @param characteristicUUID characteristicUUID
     * @param value value
     * @param writeType writeType
     * @return write job
     */
    IWriteJob newWriteJob(String serviceUUID, String characteristicUUID, byte[] value, int writeType);
}
