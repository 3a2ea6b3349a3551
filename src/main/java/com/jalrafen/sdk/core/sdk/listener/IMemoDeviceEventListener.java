package com.jalrafen.sdk.core.sdk.listener;

/**
 * Receives device events relayed by MemoDeviceEventUtils. Each callback gets a fresh
 * MemoDeviceInfo, and the connect and disconnect callbacks fire only for bound devices.
 */
public interface IMemoDeviceEventListener {

    /**
     * 添加新设备时调用
     * @param deviceInfo 添加的设备
     */
    void onDeviceAdded(MemoDeviceInfo deviceInfo);

    /**
     * 删除设备时调用
     * @param deviceInfo 被删除的设备
     */
    void onDeviceDelete(MemoDeviceInfo deviceInfo);

    /**
     * 设备信息更新时调用
     * @param deviceInfo 更新信息的设备
     */
    void onDeviceInfoUpdate(MemoDeviceInfo deviceInfo);

    /**
     * 设备成功连接时调用
     * @param deviceInfo 连接的设备
     */
    void onDeviceConnected(MemoDeviceInfo deviceInfo);

    /**
     * 设备连接失败时调用
     * @param deviceInfo 连接失败的设备
     */
    void onDeviceConnectFailed(MemoDeviceInfo deviceInfo);

    /**
     * 当设备（主动或者被动）断开连接时调用
     * @param deviceInfo 断开连接的设备
     */
    void onDeviceDisconnected(MemoDeviceInfo deviceInfo);
}
