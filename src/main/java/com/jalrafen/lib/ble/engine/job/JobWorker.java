/*
 * Runs one job at a time over a BluetoothGatt: work starts the first patch, and each GATT callback
 * goes through getTaskId. That method then retries the current patch, advances to the next one, or
 * reports the job id as finished. The fields job, index and patch are shared between the start
 * call and the later callbacks, so each callback must follow a work call for the same job. A
 * callback returning -1 means another operation was started and the job is still running.
 */
package com.jalrafen.lib.ble.engine.job;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jalrafen.lib.ble.utils.BleLogger;

@TargetApi(18)
public class JobWorker {
    private static final String TAG = JobWorker.class.getSimpleName();

    private BluetoothGatt gatt;
    /**
     * Position of the patch in flight within the job; isDone compares it with the patch count.
     */
    private int index;
    private Patch patch;
    private IJob job;

    public JobWorker(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public boolean work(IJob job) throws Throwable {
        this.job = job;
        index = 0;
        BleLogger.i(TAG, "work with job: " + job + "\n\n");
        if (job == null)
            throw new NullPointerException("Job is null...");

        job.resetPatches();
        patch = job.getPatch(index);
        return work(patch);
    }

    /**
     * Loops while the Android call fails to start and the patch still has attempts left; write
     * type -1, set by ReadJob, selects a read. With MAX_RETRY 1, a failed write returns false
     * after its count has been raised twice, once in retryPatch and once here.
     */
    private boolean work(Patch patch) throws Throwable {
        BleLogger.i(TAG, "do work with patch : Index=" + index + ", " + patch);
        if (gatt == null)
            throw new NullPointerException("gatt is null...");

        boolean success = false;
        while (success == false && patch.canRetry()) {
            if (patch.getWriteType() == -1)
                success = read(patch);
            else
                success = write(patch);

            if (!success)
                patch.increaseRetryCount();
        }

        return success;
    }

    /**
     * Moves index forward before sending, so later callbacks refer to the new patch; if the send
     * cannot start, index and patch roll back to the previous one.
     */
    private boolean next() throws Throwable {
        patch = job.getPatch(++index);
        boolean success = work(patch);
        if (!success) {
            patch = job.getPatch(--index);
        }
        return success;
    }

    /**
     * 初始化一次写入通信操作。
     *
     * @return 是否初始化成功。
     */
    @TargetApi(18)
    private boolean write(Patch patch) throws Throwable {
        boolean success = false;
        if (patch.getTarget() instanceof BluetoothGattCharacteristic) {
            BluetoothGattCharacteristic target = (BluetoothGattCharacteristic) patch.getTarget();
            byte[] data = patch.getData();
            target.setValue(data);
            target.setWriteType(patch.getWriteType());
            // Both branches make the same call; the write type set on the characteristic just
            // before decides how Android sends it.
            if (patch.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                success = gatt.writeCharacteristic(target);
            } else { // BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                success = gatt.writeCharacteristic(target);
            }
        } else if (patch.getTarget() instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor target = (BluetoothGattDescriptor) patch.getTarget();
            byte[] data = patch.getData();
            target.setValue(data);
            success = gatt.writeDescriptor(target);
        }

        // A write that fails to start goes to retryPatch, which re-enters work while attempts
        // remain; reads have no such inner retry.
        if (!success) {
            BleLogger.e(TAG, "initiated unsuccessfully & retry patch index : " + index + " | job : " + patch);
            success = retryPatch();
        }

        return success;
    }

    /**
     * 初始化一次读取操作。
     *
     * @return 返回是否读取操作是否初始化成功。
     */
    private boolean read(Patch patch) {
        boolean success = false;
        if (patch.getTarget() instanceof BluetoothGattCharacteristic) {
            BluetoothGattCharacteristic target = (BluetoothGattCharacteristic) patch.getTarget();
            byte[] data = patch.getData();
            target.setValue(data);
            success = gatt.readCharacteristic(target);
        } else if (patch.getTarget() instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor target = (BluetoothGattDescriptor) patch.getTarget();
            byte[] data = patch.getData();
            target.setValue(data);
            success = gatt.readDescriptor(target);
        }

        return success;
    }

    /**
     * Counts the attempt before checking the limit, so with MAX_RETRY 1 it never resends; a higher
     * limit would re-enter work with the same patch and index.
     */
    private boolean retryPatch() throws Throwable {
        patch.increaseRetryCount();
        boolean success = false;
        if (patch.canRetry()) {
            BleLogger.i(TAG, "retrying ... patch index : " + index + " | job : " + job);
            success = work(patch);
        }
        return success;
    }

    public long onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return getTaskId(status);
    }

    public long onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return getTaskId(status);
    }

    public long onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return getTaskId(status);
    }

    public long onDescriptorRead(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return getTaskId(status);
    }

    /**
     * A failed status retries the current patch; success with patches left starts the next one;
     * success on the last patch finishes the job. It returns -1 only when a new operation was
     * started, and otherwise the job id, including when the retry or advance could not start or
     * threw. Example: a 3-patch job returns -1 after patches 0 and 1, then the id after patch 2.
     */
    private long getTaskId(int status) {
        long id = job.getId();
        try {
        if (status != BluetoothGatt.GATT_SUCCESS) {  // 失败
            if(retryPatch()) id = -1;
        } else if (!isDone()) {
            if(next()) id = -1;
            else BleLogger.e(TAG, "schedule next patch fail...");
        }
    } catch (Throwable throwable) {
            id = job.getId();
            throwable.printStackTrace();
        }
        if(id != -1) BleLogger.i(TAG, "Done Job-" + id);
        return id;
    }

    public void stop() {
    }

    /**
     * True once index points at the final patch; for a one-patch job this holds right after work.
     */
    public boolean isDone() {
        return index+1 == job.getPatchSize();
    }
}
