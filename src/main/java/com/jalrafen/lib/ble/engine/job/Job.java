/*
 * Holds one read or write job as an ordered array of patches plus a job-level retry counter. The
 * constructor builds the patches once, using the supplied generator or the default 20-byte
 * splitter when none is given, and then logs the target by UUID. JobWorker walks the patches by
 * index through getPatchSize and getPatch. It calls resetPatches before each run so that every
 * patch's attempt count starts at zero.
 */
package com.jalrafen.lib.ble.engine.job;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.lib.ble.utils.StringUtils;

/**
 * 蓝牙读写任务的基类，内部将需要传输的数据拆分为多个 Patch 。
 */
public abstract class Job implements IJob {
    private static final String TAG = Job.class.getSimpleName();

    private long id;
    private Patch[] patches = null;
    private int retry;

    /**
     * 默认按 20 字节一包拆分数据。
     */
    private static IJobPatchGenerator defaultJobPatchGenerator = new IJobPatchGenerator() {

        @Override
        public Patch[] generatePatch(int writeType, Object target, byte[] data) {
            if (data != null) {
                return initPatches(writeType, target, data);
            } else {
                // Null data still yields one patch with null data, so a job with no payload gives
                // the worker one step to run.
                Patch[] patches = new Patch[1];
                patches[0] = new Patch(target, writeType, null);
                return patches;
            }
        }

        // Splits data by ceiling division: 45 bytes gives size 3 with a last chunk of 5, while 40
        // bytes gives size 2 with the last chunk reset to a full 20. An empty array gives size 0,
        // so no patches are produced.
        private Patch[] initPatches(int type, Object target, final byte[] data) {
            int packageSize = 20;
            int size = data.length / packageSize;
            int lastPackageSize = data.length % packageSize;
            if (lastPackageSize != 0)
                size++;
            else
                lastPackageSize = packageSize;

            Patch[] patches = new Patch[size];
            for (int i = 0; i < size; i++) {
                byte[] packageData;
                // Only the final chunk takes the remainder length; every earlier chunk copies
                // exactly packageSize bytes starting at offset packageSize * i.
                if ((i + 1) == size) {
                    packageData = new byte[lastPackageSize];
                    System.arraycopy(data, packageSize * i, packageData, 0, lastPackageSize);
                } else {
                    packageData = new byte[packageSize];
                    System.arraycopy(data, packageSize * i, packageData, 0, packageSize);
                }
                patches[i] = new Patch(target, type, packageData);
            }

            return patches;
        }
    };

    @TargetApi(18)
    protected Job(long id, int writeType, Object target, byte[] data,
            IJobPatchGenerator jobPatchGenerator) {
        this.id = id;
        this.retry = 0;

        if (jobPatchGenerator == null)
            patches = defaultJobPatchGenerator.generatePatch(writeType, target, data);
        else
            patches = jobPatchGenerator.generatePatch(writeType, target, data);

        // Only used for the log line: a descriptor prints as "characteristicUUID:descriptorUUID",
        // a characteristic prints as its UUID, and any other target prints through its own
        // toString.
        Object targetObj = target;
        if (target instanceof BluetoothGattDescriptor)
            targetObj = ((BluetoothGattDescriptor) target).getCharacteristic().getUuid()
                    + ":" + ((BluetoothGattDescriptor) target).getUuid();
        else if (target instanceof BluetoothGattCharacteristic)
            targetObj = ((BluetoothGattCharacteristic) target).getUuid();
        BleLogger.i(TAG, "Init job with: " +
                "id=" + id +
                ", writeType=" + writeType +
                ", target=" + targetObj +
                ", patch size=" + getPatchSize() +
                ", data=" + StringUtils.byte2hex(data));
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPatchSize() {
        return patches == null ? 0 : patches.length;
    }

    public Patch getPatch(int index) {
        return patches[index];
    }

    public long getId() {
        return id;
    }

    /**
     * Allows job-level retries while fewer than 3 increments have been counted; nothing in this
     * class lowers the count again.
     */
    public boolean canRetry() {
        return retry < 3;
    }

    public int getRetryCount() {
        return retry;
    }

    public void increaseRetryCount() {
        retry++;
    }

    /**
     * Clears each patch's attempt count so a re-run of the same job gets fresh per-patch attempts;
     * JobWorker.work calls this before sending the first patch.
     */
    public void resetPatches() {
        for (Patch patch : patches) {
            patch.resetRetryCount();
        }
    }

    @Override
    public String toString() {
        return "Job-" + getId();
    }

    /**
     * The returned array is stored as is and sent in index order; a null return makes getPatchSize
     * report 0.
     */
    public static interface IJobPatchGenerator {
        Patch[] generatePatch(int writeType, Object target, byte[] data);
    }
}
