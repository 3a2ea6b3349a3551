/*
 * Only forwards the given device to DEvent, adding no state or behaviour.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 设备有无权限事件
 */

public class DeviceNotPermittedEvent extends DEvent {
    public DeviceNotPermittedEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
