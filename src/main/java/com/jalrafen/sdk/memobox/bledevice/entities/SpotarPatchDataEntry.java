/*
 * One firmware upgrade chunk serialized as a fixed 245-byte little-endian record. The record holds
 * a handle (conhdl), a char code defaulting to 1, a length, and a 240-byte payload.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 定义升级的块
 */
public class SpotarPatchDataEntry {
    private  byte char_code=1;
    private  short len;
    public static final int CHUNK_SIZE=240;
    /**
     * Starts as 240 zero bytes to match CHUNK_SIZE.
     */
    private byte[] pd =new byte[240];
    public   static  final int EntyDatalen=245;

    public  byte[] array(){
        // 245 = 2 (conhdl) + 1 (char_code) + 2 (len) + 240 (pd). A pd longer than 240 throws
        // BufferOverflowException; a shorter one leaves the tail zero. len is written as set and
        // is not derived from pd.
        ByteBuffer buf = ByteBuffer.allocate(EntyDatalen);
        buf .order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(conhdl);
        buf.put(char_code);
        buf.putShort(len);
        buf.put(pd);
        return buf.array();
    }

    /**
     * Defaults to 0 until setConhdl is called.
     */
    private  short conhdl;

    public short getConhdl() {
        return conhdl;
    }

    public void setConhdl(short conhdl) {
        this.conhdl = conhdl;
    }

    public byte getChar_code() {
        return char_code;
    }

    public void setChar_code(byte char_code) {
        this.char_code = char_code;
    }

    public short getLen() {
        return len;
    }

    public void setLen(short len) {
        this.len = len;
    }

    public byte[] getPd() {
        return pd;
    }

    public void setPd(byte[] pd) {
        this.pd = pd;
    }
}
