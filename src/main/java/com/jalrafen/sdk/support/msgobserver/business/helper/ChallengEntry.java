/*
 * Encodes a single int key as the 4-byte little-endian payload that array() returns; for example a
 * key of 1 yields bytes 1, 0, 0, 0.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChallengEntry {
    public static final int CHALLENG_LEN = 4;
    private int write_key;

    public byte[] array() {
        ByteBuffer buffer = ByteBuffer.allocate(CHALLENG_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(write_key);

        return buffer.array();
    }

    public int getWrite_key() {
        return write_key;
    }

    public void setWrite_key(int write_key) {
        this.write_key = write_key;
    }
}
