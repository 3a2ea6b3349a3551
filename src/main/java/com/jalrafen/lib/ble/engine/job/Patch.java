/*
 * Holds one GATT operation: the target characteristic or descriptor, the bytes to send, a write
 * type, and an attempt counter. A write type of -1, as set by ReadJob, means a read. JobWorker
 * raises the counter on failure, and Job resets it before each run.
 */
package com.jalrafen.lib.ble.engine.job;

import android.annotation.TargetApi;

import com.jalrafen.lib.ble.utils.StringUtils;

/**
 * 多包传送中，包的抽象层。负责保存传输的包的数据，以及跟蓝牙层面写数据接口的结构和参数的转换。<br/>
 * <p/>
 * Data Package
 */
@TargetApi(18)
public class Patch {
    /**
     * With a limit of 1, canRetry is true only until the first failure is counted.
     */
    public static final int MAX_RETRY = 1;
    private Object target;
    private byte[] data = null;
    private int type;
    private int retry;

    public Patch(Object target, int writeType, byte[] packageData) {
        this.target = target;
        this.type = writeType;
        this.data = packageData;
        this.retry = 0;
    }

    public boolean canRetry() {
        return retry < MAX_RETRY;
    }

    public void increaseRetryCount() {
        retry++;
    }

    public void resetRetryCount() {
        retry = 0;
    }

    public int getWriteType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Patch{" +
                "data=" + StringUtils.byte2hex(data) +
                '}';
    }
}
