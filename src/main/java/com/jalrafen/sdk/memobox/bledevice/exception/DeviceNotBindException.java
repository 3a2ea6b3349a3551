/*
 * Checked exception with a fixed message for a device not bound.
 */
package com.jalrafen.sdk.memobox.bledevice.exception;

public class DeviceNotBindException extends Exception {
    public DeviceNotBindException(){
        super("device not _bind exception...");
    }
}
