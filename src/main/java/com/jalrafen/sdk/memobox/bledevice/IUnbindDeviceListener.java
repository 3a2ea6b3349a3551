/*
 * Receives the outcome of unbinding a MemoBox device, success or failure, along with that device.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public interface IUnbindDeviceListener {
    void onUnbindSuccess(MemoBoxDeviceEntity device);

    void onUnbindFailure(MemoBoxDeviceEntity device);
}
