package com.jalrafen.sdk.memobox.bledevice.exception;

/**
 * 设备连接异常
 *
 */

public class DeviceNotConnectedException extends Exception {
}
