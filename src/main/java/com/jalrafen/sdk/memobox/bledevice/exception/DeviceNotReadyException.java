/*
 * Checked exception with a fixed message for a device not ready.
 */
package com.jalrafen.sdk.memobox.bledevice.exception;

/**
 * 蓝牙设备状态异常
 *
 */

public class DeviceNotReadyException extends Exception {

    public DeviceNotReadyException() {
        super("device not ready exception...");
    }
}
