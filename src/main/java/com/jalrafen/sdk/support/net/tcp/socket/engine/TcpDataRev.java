/*
 * Reassembles one TN_STX…TN_ETX frame from successive chunks without reading any length. A chunk
 * that starts with TN_STX begins a new frame, later chunks are appended, and the frame is returned
 * once the accumulated bytes end with TN_ETX. mPos mirrors the buffer length, and onRev is
 * synchronized to keep the two consistent.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import org.apache.http.util.ByteArrayBuffer;

public class TcpDataRev {
    private static final int CAPACITY = 50 * 1024;
    private static final byte TN_STX = (byte) 0x03;
    /**
     * tn包结束标记
     */
    private static final byte TN_ETX = (byte) 0x07;
    private ByteArrayBuffer byteArray = new ByteArrayBuffer(CAPACITY);
    private int mPos = 0;

    /**
     * 拼接收到的分片数据，收到完整的包时返回该包，否则返回null
     *
     * @param data 收到的数据
     */

    public synchronized byte[] onRev(byte[] data) {
        byte[] buf = null;
        if (data == null || data.length == 0) {
            return buf;
        }

        // A new start marker discards any partial frame.
        if (data[0] == TN_STX) {
            byteArray.clear();
            mPos = 0;
        } else if (byteArray.length() == 0 || byteArray.byteAt(0) != TN_STX) {
            // 如果不是 03开头的包，就直接跳过了
            byteArray.clear();
            mPos = 0;
            return buf;
        }
        byteArray.append(data, 0, data.length);
        mPos += data.length;
        // e.g. chunks "03 …" then "… 07" return the joined bytes on the second call, while a
        // single chunk holding both markers is returned at once.
        if (byteArray.byteAt(mPos - 1) == TN_ETX) {
            buf = byteArray.toByteArray();
            byteArray.clear();
            mPos = 0;
        }
        return buf;
    }
}
