package com.jalrafen.sdk.support.net.tcp.socket.engine;

/**
 * 处理TCP层通知的数据包
 *
 */
public interface INotifyPackageReceiver {

    /**
     * 收到应用层数据
     *
     * @param data 接收到应用层数据
     */
    void onPackageReveiver(byte[] data);
}
