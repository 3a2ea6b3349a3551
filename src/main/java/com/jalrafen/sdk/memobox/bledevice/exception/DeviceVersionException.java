package com.jalrafen.sdk.memobox.bledevice.exception;

/**
 * 设备版本异常
 *
 */

public class DeviceVersionException extends Exception {
}
