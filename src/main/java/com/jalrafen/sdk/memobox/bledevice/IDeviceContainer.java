/*
 * Looks up a MemoBox device entity by its device id.
 */
package com.jalrafen.sdk.memobox.bledevice;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public interface IDeviceContainer {
    MemoBoxDeviceEntity getDevice(String deviceId);
}
