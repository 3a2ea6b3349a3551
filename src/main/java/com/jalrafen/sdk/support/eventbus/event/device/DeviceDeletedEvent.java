/*
 * Passes its device entity up to DEvent and declares no fields of its own.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 设备删除事件
 */

public class DeviceDeletedEvent extends DEvent {
    public DeviceDeletedEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
