package com.jalrafen.sdk.support.net.tcp.socket.engine;

import java.util.ArrayList;

public interface ISocketPackageDataListener {

    /**
     * 对要发送的数据进行封包
     *
     * @param data 要发送的数据
     */
    byte[] packageData(byte[] data);


    /**
     * 分发接收到的数据
     *
     * @param originData 接收到的原始数据
     */
    ArrayList<byte[]> dispatchPackageData(byte[] originData, int validCount);
}
