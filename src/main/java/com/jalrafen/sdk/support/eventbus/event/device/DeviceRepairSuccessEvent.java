/*
 * A DEvent subclass that stores only the device passed to its constructor.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 设备修复事件
 */

public class DeviceRepairSuccessEvent extends DEvent {
    public DeviceRepairSuccessEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
