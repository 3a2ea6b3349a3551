/*
 * Device event with two constructors; the no-arg one leaves device null until setDevice supplies
 * it.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceKeyLongPressedEvent extends DEvent {

    public DeviceKeyLongPressedEvent(MemoBoxDeviceEntity device) {
        super(device);
    }

    public DeviceKeyLongPressedEvent() {

    }

}
