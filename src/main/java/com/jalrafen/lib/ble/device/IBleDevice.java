package com.jalrafen.lib.ble.device;

import com.jalrafen.lib.ble.IBleConnector;
import com.jalrafen.lib.ble.protocol.IProtocol;

/**
 * The connector set on a device must use the same protocol type IP as the device.
 */
public interface IBleDevice<IP extends IProtocol> {

    /**
     * Get device id
     * @return device id
     */
    String getDeviceId();

    /**
     * Get device name
     * @return device name
     */
    String getName();

    /**
     * set connector
     * @param connector connector
     */
    void setConnector(IBleConnector<IP> connector);

    IBleConnector<IP> getConnector();
}
