/*
 * Pairs a device with an int upgrade state.
 */
package com.jalrafen.sdk.support.eventbus.event.device;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class DeviceUpgradeEvent extends DEvent {


    public static final int STATE_ERROR = -1;
    public static final int STATE_IN_PROGRESS = 1;
    public static final int STATE_FINISH = 2;

    private int state;

    /**
     * The state is stored unchecked, so values other than STATE_ERROR, STATE_IN_PROGRESS and
     * STATE_FINISH pass through.
     */
    public DeviceUpgradeEvent(MemoBoxDeviceEntity device, int state) {
        super(device);
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
