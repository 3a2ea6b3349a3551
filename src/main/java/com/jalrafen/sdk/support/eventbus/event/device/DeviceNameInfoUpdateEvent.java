/*
 * Forwards one device entity to DEvent; it defines no fields or methods beyond that.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceNameInfoUpdateEvent extends DEvent {
    public DeviceNameInfoUpdateEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
