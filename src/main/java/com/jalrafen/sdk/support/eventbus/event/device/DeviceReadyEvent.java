/*
 * Pairs a device with a ready flag, so one type reports both the ready and the not-ready state.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceReadyEvent extends DEvent {

    private boolean isReady;

    public DeviceReadyEvent(MemoBoxDeviceEntity device, boolean isReady) {
        super(device);
        this.isReady = isReady;
    }

    public boolean isReady() {
        return isReady;
    }
}
