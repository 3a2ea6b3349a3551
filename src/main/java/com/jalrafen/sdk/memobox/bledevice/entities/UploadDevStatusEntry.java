/*
 * Decodes a device status upload from a little-endian byte array at fixed offsets. The layout is
 * current_time (0), current_bat (4), flag_bit (6), version (7, 16 bytes), name (23, 20 bytes) and
 * uptime (43). An optional tail from offset 47 fills iccid and a MiniSevenStatusEntry. Arrays
 * shorter than 47 bytes throw from the buffer reads or the copies. The parsed fields are logged,
 * and getters and setters expose them.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 上传设备的动态状态信息
 *
 */
public class UploadDevStatusEntry {
    /**
     * All multi-byte fields are decoded little-endian.
     */
    private int current_time;
    private short current_bat;
    private byte flag_bit;
    private  byte[] version=new byte[16];
    private  byte[] name=new byte[20];
    private int uptime ;
    private byte[] iccid=new byte[20];
    /**
     * Stays null unless data has at least 5 bytes after offset 47.
     */
    private MiniSevenStatusEntry miniSevenStatusEntry;

    public static UploadDevStatusEntry parseFrom(byte[] data){
        UploadDevStatusEntry uploadDevStatusEntry = new UploadDevStatusEntry();
        uploadDevStatusEntry.pareFrom(data);
        return uploadDevStatusEntry;
    }

    public void pareFrom(byte[] data) {
        LogUtils.e("upload","data = "+ StringUtils.byte2hex(data));
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        current_time= buffer.getInt();
        current_bat=buffer.getShort();
        flag_bit= buffer.get();
        // These copies use absolute offsets and do not move the buffer position. Offset 7 is where
        // the position stands after flag_bit.
        System.arraycopy(data,7, version,0,16);
        System.arraycopy(data,23, name,0,20);
        // An absolute read, so uptime is taken from offset 43 regardless of the buffer position.
        uptime=buffer.getInt(43);
        // The optional tail at offset 47 is read two ways: up to 20 bytes as iccid, and its first 5
        // bytes as MiniSeven status.
        if(data.length > 47){
            try {
                // Copies up to 20 bytes. A shorter tail fills only the front of iccid, and the
                // rest keeps its earlier contents.
                System.arraycopy(data, 47, iccid, 0, Math.min(20, data.length - 47));
                byte[] minidata = new byte[5];
                // Example: a 50-byte array copies 3 iccid bytes, then this 5-byte copy throws. The
                // catch logs the error, iccid keeps the partial copy, and miniSevenStatusEntry is
                // left unset.
                System.arraycopy(data, 47, minidata, 0, 5);
                miniSevenStatusEntry = MiniSevenStatusEntry.parseFrom(minidata);
            }catch (Exception e){
                BleLogger.e("upload","iccid is null");
            }
        }
        LogUtils.e("upload","current_time = "+ current_time+ ", version="+StringUtils.byte2hex(version)+ ",   name"+StringUtils.byte2hex(name) +
                ",  uptime="+uptime+", iccid="+StringUtils.byte2hex(iccid)

        );
    }

    public MiniSevenStatusEntry getMiniSevenStatusEntry() {
        return miniSevenStatusEntry;
    }

    public byte[] getIccid() {
        return iccid;
    }

    public void setIccid(byte[] iccid) {
        this.iccid = iccid;
    }

    public int getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(int current_time) {
        this.current_time = current_time;
    }

    public short getCurrent_bat() {
        return current_bat;
    }

    public void setCurrent_bat(short current_bat) {
        this.current_bat = current_bat;
    }

    public byte getFlag_bit() {
        return flag_bit;
    }

    public void setFlag_bit(byte flag_bit) {
        this.flag_bit = flag_bit;
    }

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public int getUptime() {
        return uptime;
    }

    public void setUptime(int uptime) {
        this.uptime = uptime;
    }

    @Override
    public String toString() {
        return "UploadDevStatusEntry{" +
                " current_time:"+getCurrent_time()+
                ", current_bat:"+getCurrent_bat()+
                ", name:"+Arrays.toString(getName())+
                ", uptime:"+getUptime()+
                ", version:"+Arrays.toString(getVersion())+
                ", iccid:"+Arrays.toString(getIccid())+
                ", flag_bit:"+getFlag_bit();
    }
}
