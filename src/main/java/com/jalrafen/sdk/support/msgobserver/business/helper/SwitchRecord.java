/*
 * Decodes one 5-byte little-endian record: a 4-byte happened time followed by a state byte that
 * State names as CLOSE or OPEN, with a device id that can be attached afterward.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SwitchRecord {
    public interface State {
        byte CLOSE = 0;
        byte OPEN = 1;
    }

    private byte mState;
    private int mHappenedTime;
    private String deviceId;

    public int getHappenedTime() {
        return mHappenedTime;
    }

    public void setHappenedTime(int happenedTime) {
        mHappenedTime = happenedTime;
    }

    public byte getState() {
        return mState;
    }

    public void setState(byte state) {
        mState = state;
    }

    /**
     * Reads from index 0 and always returns true; fewer than 5 bytes throws
     * BufferUnderflowException. Bytes 16, 0, 0, 0, 1 give time 16 and state OPEN.
     */
    public boolean parseFrom(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        mHappenedTime = buf.getInt();
        mState = buf.get();
        return true;
    }

    /**
     * Reads from start within a window of byteCount bytes, which must be at least 5, letting a
     * caller step through consecutive records at getByteSize() offsets.
     */
    public boolean parseFrom(byte[] data, int start, int byteCount) {
        ByteBuffer buf = ByteBuffer.wrap(data, start, byteCount);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        mHappenedTime = buf.getInt();
        mState = buf.get();
        return true;
    }

    public static int getByteSize() {
        // 4 + 1 = 5
        return  5;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public SwitchRecord setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }
}
