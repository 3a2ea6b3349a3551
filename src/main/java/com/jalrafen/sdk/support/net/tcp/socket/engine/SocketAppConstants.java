package com.jalrafen.sdk.support.net.tcp.socket.engine;

/**
 * socket引擎其他错误定义
 *
 */
public class SocketAppConstants {

    /**
     * 整个连接已经关闭
     */
    public static final int SOCKETENGINE_ERROR_CONNCLOSED = -1000;


    /**
     * 数据为空
     */
    public static final int SOCKETENGINE_ERROR_DATA_NULL = -1001;
}
