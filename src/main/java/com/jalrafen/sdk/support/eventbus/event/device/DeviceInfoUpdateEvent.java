/*
 * Just a DEvent carrying one device entity, with no extra data.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceInfoUpdateEvent extends DEvent {
    public DeviceInfoUpdateEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
