/*
 * Internal network result codes: success 1000, socket failure -1, and send timeout -2, which the
 * timeout manager reports.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

public interface SocketErrorConstant {

    /**
     * 内部错误码
     */
    public interface NetErrorCode {
        /**
         * 无错误
         */
        public static final int success = 1000;

        /**
         * Socket层异常
         */
        public static final int socketError = -1;

        /**
         * 超时
         */
        public static final int sendTimeOut = -2;
    }
}
