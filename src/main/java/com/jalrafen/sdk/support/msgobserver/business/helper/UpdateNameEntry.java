/*
 * Holds a device name as raw bytes, which array() returns unchanged.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UpdateNameEntry {

    public static final int UpdateNameEntrySize = 20;
    private byte[] mName;

    public byte[] array() {
        return mName;
    }

    public void parseFrom(byte[] data) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Stores the bytes of data after decoding and re-encoding them with the platform default
        // charset, as a new array.
        mName=(new String(data)).getBytes();

    }

    public byte[] getmName() {
        return mName;
    }

    public void setmName(byte[] mName) {
        this.mName = mName;
    }
}
