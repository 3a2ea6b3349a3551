/*
 * Decodes a 5-byte little-endian status block into a weekday byte and a 4-byte set number, and
 * logs both. It also provides a standalone helper that turns a little-endian byte array into a
 * long.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 上传MiniSeven的状态信息
 */
public class MiniSevenStatusEntry {
    /**
     * Bit 0 mask.
     */
    public static final int MONDAY      = 1<<0;
    private byte weekday;
    private int set_no;

    public static MiniSevenStatusEntry parseFrom(byte[] data){
        MiniSevenStatusEntry miniSevenStatusEntry = new MiniSevenStatusEntry();
        miniSevenStatusEntry.pareFrom(data);
        return miniSevenStatusEntry;
    }

    public void pareFrom(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        weekday= buffer.get();
        // Needs at least 5 bytes in total, or getInt throws BufferUnderflowException.
        set_no=buffer.getInt();
        LogUtils.e("upload","weekday="+weekday+",   set_no"+set_no);
    }

    public byte getWeekday() {
        return weekday;
    }

    public int getSet_no() {
        return set_no;
    }

    // 按小端序把字节数组转换为数值
    public static long littleEndianToLong(byte[] b)
    {
        int mask=0xFF;
        long value= 0;
        // Walks from the last byte to the first, so the first byte ends lowest. Example: {0x01,
        // 0x02} gives 0x02, then 0x0201 = 513. Bytes beyond the eighth shift the earliest values
        // out of the long.
        for(int i=b.length-1;i>=0;i--)
        {
            value <<=8;
            // Masking with 0xFF stops sign extension; without it a byte 0xFF would become -1 and
            // set every high bit.
            value |=(long)(b[i]&mask);
            System.out.println(", last n = "+value);
        }
        return value;
    }

}
