/*
 * Device event that only forwards its entity to DEvent and adds no state.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 设备添加事件
 */

public class DeviceAddedEvent extends DEvent {
    public DeviceAddedEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
