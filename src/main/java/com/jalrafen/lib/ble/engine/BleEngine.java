/*
 * Turns read and write requests into jobs for a BluetoothJobOperator and sends the operator's
 * results back to each caller's listener. generateTaskId gives every request a task id and stores
 * its listener under that id. GATT callbacks pass through the operator, which returns the id of a
 * finished job or -1, and remove turns that id back into its listener only once. The operator
 * exists only between onConnected and onDisconnected, so requests have to arrive in that window.
 * Scheduling errors come in through onJobScheduleError and reach the same listener as a failure.
 */
package com.jalrafen.lib.ble.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.LongSparseArray;

import com.jalrafen.lib.ble.engine.job.BatchJob;
import com.jalrafen.lib.ble.engine.job.BluetoothJobOperator;
import com.jalrafen.lib.ble.engine.job.IWriteJob;
import com.jalrafen.lib.ble.listener.IOnOperationListener;
import com.jalrafen.lib.ble.listener.IOnReadDataListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.throwable.exception.ReadException;
import com.jalrafen.lib.ble.throwable.exception.WriteException;
import com.jalrafen.lib.ble.utils.BleLogger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 处理Ble数据传输操作调度的引擎。管理BluetoothJobOperator。所有的操作都会被分配一个唯一taskID.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleEngine implements IBleEngine, BluetoothJobOperator.IJobScheduleListener, IBleIO {

    private static final String TAG = BleEngine.class.getSimpleName();

    /**
     * Static, so ids are unique across every engine in the process; they start at 0 and only grow,
     * which keeps them apart from the -1 used for "no listener".
     */
    private static AtomicLong id = new AtomicLong(0);

    /**
     * 引擎连接设备后才初始化，否则为null
     */
    @NonNull
    private BluetoothJobOperator operator;

    /**
     * 每个任务(write, read) 都会有一个唯一的listener) 或者没有任何监听
     */
    private LongSparseArray<IOnOperationListener> listeners = new LongSparseArray<>();

    /**
     * A single job keeps its own object but takes the new task id, which replaces any id it got
     * from newWriteJob. Two or more jobs are wrapped in one BatchJob under a single id, so the
     * listener is bound to the batch as a whole. An empty or null array throws before any id is
     * generated, so no listener is left stored.
     */
    public final void write(IOnWriteDataListener listener, IWriteJob... jobs) {
        if (jobs == null || jobs.length < 1) {
            throw new IllegalArgumentException("jobs should not be null...");
        }

        long taskId = generateTaskId(listener);
        if (jobs.length == 1) {
            jobs[0].setId(taskId);
            operator.schedule(jobs[0]);
        } else {
            operator.schedule(new BatchJob(taskId, jobs));
        }
    }

    @Override
    public final void read(String serviceUUID, String characteristicUUID, IOnReadDataListener listener) {
        long taskId = generateTaskId(listener);
        operator.read(taskId, serviceUUID, characteristicUUID);
    }

    public final void read(BluetoothGattCharacteristic characteristic, IOnReadDataListener listener) {
        long taskId = generateTaskId(listener);
        operator.read(taskId, characteristic);
    }

    public final void write(String serviceUUID, String characteristicUUID, byte[] value, IOnWriteDataListener listener) {
        write(serviceUUID, characteristicUUID, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, listener);
    }

    public final void write(String serviceUUID, String characteristicUUID, byte[] value, int writeType, IOnWriteDataListener listener) {
        long taskId = generateTaskId(listener);
        operator.write(taskId, serviceUUID, characteristicUUID, value, writeType);
    }

    public final void write(BluetoothGattCharacteristic characteristic, IOnWriteDataListener listener) {
        long taskId = generateTaskId(listener);
        operator.write(taskId, characteristic, characteristic.getValue());
    }

    public final void write(BluetoothGattDescriptor descriptor, IOnWriteDataListener listener) {
        long taskId = generateTaskId(listener);
        operator.write(taskId, descriptor);
    }

    @Override
    public final IWriteJob newWriteJob(String serviceUUID, String characteristicUUID, byte[] value, int writeType) {
        // No listener is stored here, so the job carries -1 until write(listener, jobs) gives it a
        // real id.
        long taskId = generateTaskId(null);
        return operator.newWriteJob(taskId, serviceUUID, characteristicUUID, value, writeType);
    }

    /**
     * Requests without a listener all share the key -1 and store nothing, so their results find no
     * listener and stay silent. With the counter at 7, a request with a listener gets 7 and the
     * next one gets 8.
     */
    private long generateTaskId(IOnOperationListener listener) {
        long key;
        if (listener == null) {
            BleLogger.i(TAG, "generateKey with null listener");
            key = -1;
        } else {
            key = id.getAndIncrement();
            listeners.put(key, listener);
        }

        return key;
    }

    /**
     * Each stored listener is taken out on its first lookup, so a second result for the same id
     * finds nothing; an unknown id other than -1 is logged as an error.
     */
    private IOnOperationListener remove(long key) {
        IOnOperationListener listener;
        listener = listeners.get(key);

        if (listener != null) {
            listeners.remove(key);
        } else {
            if (key != -1)
                BleLogger.e(TAG, "can not found listen of key : " + key);
        }

        return listener;
    }

    /**
     * The operator updates its queue first and returns -1 when the worker gives -1, when the
     * status is not success, or when the worker is not done; only a real id reaches a listener. A
     * write listener gets onSuccess with no data, and a read listener gets the characteristic's
     * value.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        IOnOperationListener listener = remove(operator.onCharacteristicRead(gatt, characteristic, status));
        if (listener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listener instanceof IOnWriteDataListener) {
                    ((IOnWriteDataListener) listener).onSuccess();
                } else if (listener instanceof IOnReadDataListener) {
                    ((IOnReadDataListener) listener).onSuccess(characteristic.getValue());
                }
            } else {
                listener.onFailure(new ReadException(status));
            }
        }
    }

    /**
     * Maps results the same way as a read, but a bad status is wrapped in WriteException; a read
     * listener attached to a write gets the characteristic's current value.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        IOnOperationListener listener = remove(operator.onCharacteristicWrite(gatt, characteristic, status));
        if (listener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listener instanceof IOnWriteDataListener) {
                    ((IOnWriteDataListener) listener).onSuccess();
                } else if (listener instanceof IOnReadDataListener) {
                    ((IOnReadDataListener) listener).onSuccess(characteristic.getValue());
                }
            } else {
                listener.onFailure(new WriteException(status));
            }
        }
    }

    /**
     * Descriptor results follow the characteristic pattern, and read listeners get the
     * descriptor's value.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        IOnOperationListener listener = remove(operator.onDescriptorWrite(gatt, descriptor, status));
        if (listener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listener instanceof IOnWriteDataListener) {
                    ((IOnWriteDataListener) listener).onSuccess();
                } else if (listener instanceof IOnReadDataListener) {
                    ((IOnReadDataListener) listener).onSuccess(descriptor.getValue());
                }
            } else {
                listener.onFailure(new WriteException(status));
            }
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        IOnOperationListener listener = remove(operator.onDescriptorRead(gatt, descriptor, status));
        if (listener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (listener instanceof IOnWriteDataListener) {
                    ((IOnWriteDataListener) listener).onSuccess();
                } else if (listener instanceof IOnReadDataListener) {
                    ((IOnReadDataListener) listener).onSuccess(descriptor.getValue());
                }
            } else {
                listener.onFailure(new ReadException(status));
            }
        }
    }

    /**
     * Failures raised while queueing, such as retries running out, end the task here; its listener
     * is removed, so later results for that id are ignored.
     */
    @Override
    public void onJobScheduleError(long taskId, Exception e) {
        IOnOperationListener listener = remove(taskId);
        if (listener != null) {
            listener.onFailure(e);
        }
    }

    /**
     * Each connection gets a fresh operator with an empty queue, bound to this gatt.
     */
    @Override
    public void onConnected(BluetoothGatt gatt) {
        operator = new BluetoothJobOperator(gatt, this);
    }

    @Override
    public void onDisconnected() {
        // The null check makes a disconnect before any connection, or a repeated disconnect, do
        // nothing.
        if (operator != null) {
            operator.onDisconnected();
            operator = null;
        }
    }
}
