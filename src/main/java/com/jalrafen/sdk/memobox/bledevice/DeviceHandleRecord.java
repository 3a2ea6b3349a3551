/*
 * Keeps the record-handling callback given at construction in a private field, and no method here
 * reads it.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.memobox.bledevice.callback.HandleRecordCallBack;

public class DeviceHandleRecord {
    private HandleRecordCallBack handleRecordCallBack;

    public DeviceHandleRecord(HandleRecordCallBack callBack) {
        handleRecordCallBack = callBack;
    }
}
