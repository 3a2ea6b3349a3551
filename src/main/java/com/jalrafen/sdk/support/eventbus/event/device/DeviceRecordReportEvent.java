/*
 * Pairs a device entity with a SwitchRecordNotification. Neither has a setter here, so outside
 * this package both stay as given at construction.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;

public class DeviceRecordReportEvent extends DEvent {
    SwitchRecordNotification recordNotification;

    public DeviceRecordReportEvent(MemoBoxDeviceEntity device, SwitchRecordNotification recordNotification) {
        super(device);
        this.recordNotification = recordNotification;
    }

    public SwitchRecordNotification getRecordNotification() {
        return recordNotification;
    }
}
