/*
 * Callbacks reporting a socket's connection, disconnection, and errors, with the exception and an
 * error number.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import java.net.Socket;

public interface ISocketStatusListener {

    /**
     * 连上服务器
     */
    void onConnected(Socket socket);

    /**
     * 断连
     */
    void onDisconnedted(Socket socket);

    /**
     * 出错了
     */
    void onSocketError(Socket socket, Exception e, int errnumber);

}
