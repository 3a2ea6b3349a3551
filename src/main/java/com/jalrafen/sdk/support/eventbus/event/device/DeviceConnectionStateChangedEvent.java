/*
 * Adds nothing beyond the device entity it passes to the DEvent constructor.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 设备连接状态改变事件
 */

public class DeviceConnectionStateChangedEvent extends DEvent {
    public DeviceConnectionStateChangedEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
