package com.jalrafen.sdk.memobox.bledevice.exception;

/**
 * 获取设备控制权异常
 *
 */

public class DeviceNotPermittedException extends Exception {
}
