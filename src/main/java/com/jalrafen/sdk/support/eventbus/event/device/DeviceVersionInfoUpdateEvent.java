/*
 * Subclass of DEvent holding just the device entity given at construction.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceVersionInfoUpdateEvent extends DEvent {
    public DeviceVersionInfoUpdateEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
