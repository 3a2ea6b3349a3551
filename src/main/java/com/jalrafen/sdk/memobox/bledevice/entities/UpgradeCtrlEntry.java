/*
 * Upgrade control message serialized as two little-endian ints, mem_dev and then version_code,
 * into a buffer of len bytes.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 升级控制消息
 */
public class UpgradeCtrlEntry {
    public static final int START_MEM_DEV=0x13000000;
    public static final int END_MEM_DEV=0xfe000000;
    private int  len=8;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    private int mem_dev;
    private int version_code;


    public byte[] array(){
        // len defaults to 8, exactly two ints. Setting it below 8 makes putInt throw
        // BufferOverflowException, and setting it above 8 leaves zero padding.
        ByteBuffer buffer= ByteBuffer.allocate(this.len);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(mem_dev);
        buffer.putInt(version_code);
        return buffer.array();
    }
    public int getMem_dev() {
        return mem_dev;
    }

    public void setMem_dev(int mem_dev) {
        this.mem_dev = mem_dev;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }
}
