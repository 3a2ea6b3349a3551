/*
 * Receives the outcome of binding a MemoBox device, success or failure, along with that device.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public interface IBindDeviceListener {
    void onBindSuccess(MemoBoxDeviceEntity device);

    void onBindFailure(MemoBoxDeviceEntity device);
}
