/*
 * Takes a read-only snapshot of a device entity's name, battery reading, firmware version and
 * connection flag; the device-event dispatcher builds these and hands them to the SDK listener.
 */
package com.jalrafen.sdk.core.sdk.listener;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class MemoDeviceInfo {

    private String name; // 名字
    private int battery; // 电池电量
    private String version; // 固件版本
    private boolean connected; // 是否已经连接

    /**
     * Copies the values once at construction, so later changes to the entity do not show up in
     * this object.
     */
    public MemoDeviceInfo(MemoBoxDeviceEntity device) {
        this.name = device.getName();
        this.battery = device.getBatteryVol();
        this.version = device.getVersion();
        this.connected = device.isConnected();
    }

    public String getName() {
        return name;
    }

    public int getBattery() {
        return battery;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConnected() {
        return connected;
    }
}
