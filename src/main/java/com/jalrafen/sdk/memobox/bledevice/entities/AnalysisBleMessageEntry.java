/*
 * Per-device holder for a BLE message being received. It keeps the device id, the message object,
 * a byte buffer for body bytes collected so far, and a count of body bytes received. Every field
 * has a getter and setter, and the count is also a public field, so callers read and change this
 * state directly rather than through any logic here.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import com.jalrafen.protocol.ble.JalrafenBleMessage;

import org.apache.http.util.ByteArrayBuffer;

/***
 * 分析蓝牙消息包体的实体类
 */
public class AnalysisBleMessageEntry {
    private String deviceId;
    /**
     * Public as well as exposed through its accessors, so it can be changed from either path.
     */
    public  int recvbodyLen= 0;
    private   JalrafenBleMessage bleMessage=new JalrafenBleMessage();

    /**
     * Initial buffer capacity: 1024*500 = 512000 bytes.
     */
    private static final int CAPACITY = 1024*500;
    /**接收到的包体数据**/
    private ByteArrayBuffer mBodyPkg = new ByteArrayBuffer(CAPACITY);

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public JalrafenBleMessage getBleMessage() {
        return bleMessage;
    }

    public void setBleMessage(JalrafenBleMessage bleMessage) {
        this.bleMessage = bleMessage;
    }

    public ByteArrayBuffer getmBodyPkg() {
        return mBodyPkg;
    }

    public void setmBodyPkg(ByteArrayBuffer mBodyPkg) {
        this.mBodyPkg = mBodyPkg;
    }

    public int getRecvbodyLen() {
        return recvbodyLen;
    }

    public void setRecvbodyLen(int recvbodyLen) {
        this.recvbodyLen = recvbodyLen;
    }
}
