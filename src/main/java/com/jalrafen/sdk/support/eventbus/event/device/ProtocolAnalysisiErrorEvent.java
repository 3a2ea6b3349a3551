/*
 * Wraps the device entity from its constructor in DEvent and contributes no other fields.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

/**
 * 协议分析异常
 */

public class ProtocolAnalysisiErrorEvent extends DEvent {
    public ProtocolAnalysisiErrorEvent(MemoBoxDeviceEntity device) {
        super(device);
    }
}
