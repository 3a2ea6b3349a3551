package com.jalrafen.sdk.support.net.tcp.socket.engine;

/**
 * Socket配置信息
 *
 */
public class SocketConfigure {
    /**
     * 服务器地址
     */
    public String serverAddress;
    /**
     * 服务器端口
     */
    public int port;
    /**
     * 是否使用SSL
     */
    public boolean useSSL;
    /**
     * ssl服务器地址
     */
    public String sslAddress;
    /**
     * ssl端口
     */
    public int sslPort;

    /**
     * @param serverAddr 服务器地址
     * @param port       服务器端口
     * @param use_ssl    使用SSL
     * @param ssl_addr   SSL服务器地址
     * @param ssl_port   SSL端口
     */
    public SocketConfigure(String serverAddr, int port, boolean use_ssl, String ssl_addr, int ssl_port) {
        this.serverAddress = serverAddr;
        this.port = port;
        this.useSSL = use_ssl;
        this.sslAddress = ssl_addr;
        this.sslPort = ssl_port;
    }

    public SocketConfigure() {
    }
}
