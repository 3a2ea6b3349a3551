/*
 * Base for device events, holding one MemoBoxDeviceEntity that subclasses pass up.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

abstract public class DEvent {

    MemoBoxDeviceEntity device;

    public DEvent(MemoBoxDeviceEntity device) {
        this.device = device;
    }

    /**
     * Leaves device null until setDevice is called.
     */
    public DEvent() {
    }

    /**
     * Returns this so creation and setting can be chained.
     */
    public DEvent setDevice(MemoBoxDeviceEntity device) {
        this.device = device;
        return this;
    }

    public MemoBoxDeviceEntity getDevice() {
        return device;
    }
}
