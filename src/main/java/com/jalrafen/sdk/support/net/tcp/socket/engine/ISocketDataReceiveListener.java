package com.jalrafen.sdk.support.net.tcp.socket.engine;

/**
 * socket数据接受接口
 */
public interface ISocketDataReceiveListener {
    /**
     * 收到数据
     * @param data 接收到数据(tnx格式)*/

    void onSocketDataReceiver(byte[] data, int validCount);

}
