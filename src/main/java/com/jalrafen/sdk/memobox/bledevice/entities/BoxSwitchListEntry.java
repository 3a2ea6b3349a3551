/*
 * Parses a switch-record list from bytes. The first byte gives the record count, and fixed 5-byte
 * SwitchRecord entries follow, each tagged with the given address as its device id. num is lowered
 * to the number of records the array actually holds.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BoxSwitchListEntry {
    private byte num;
    private ArrayList<SwitchRecord> record;

    /**
     * An empty array makes buffer.get() throw BufferUnderflowException; each call replaces record
     * with a new list.
     */
    public void pareFrom(byte[] data,String address) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // num is a signed byte, so a first byte above 127 reads as negative, count becomes
        // negative, and no records are parsed.
        num = buffer.get();
        int start= 1;
        record=new ArrayList<SwitchRecord>();
        // 每条开关记录占5个字节
        int count = Math.min(num, (data.length - start) / 5);
        // Example: num=4 with a 16-byte array gives (16-1)/5 = 3 whole records, so num becomes 3.
        if (count < num) {
            num = (byte) count;
        }
        for(int i=0;i<count;i++){
            SwitchRecord switchRecord=new SwitchRecord();
            switchRecord.parseFrom(data,start,5);
            switchRecord.setDeviceId(address);
            record.add(switchRecord);
            start=start+5;

        }
    }


    public byte getNum() {
        return num;
    }

    public void setNum(byte num) {
        this.num = num;
    }

    public ArrayList<SwitchRecord> getRecord() {
        return record;
    }

    public void setRecord(ArrayList<SwitchRecord> record) {
        this.record = record;
    }
}
