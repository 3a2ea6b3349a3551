/*
 * Upgrade data message serialized as one count byte followed by each block's 245-byte record, in
 * insertion order.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 升级数据
 */
public class UpgradeDataEntry {

    private byte num=1;
    private int len;
    private ArrayList<SpotarPatchDataEntry> block=new ArrayList<SpotarPatchDataEntry>();


    public byte[] array(){
        ByteBuffer buf=ByteBuffer.allocate(getLen());
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // num is written as set, default 1, and is not tied to block.size().
        buf.put(num);
        // The buffer is still sized for every block, so when num is 0 or negative the output is
        // the count byte followed by zeros.
        if(num>0){
            for(SpotarPatchDataEntry e:block){
                buf.put(e.array());
            }
        }
        return  buf.array();
    }

    public byte getNum() {
        return num;
    }

    public void setNum(byte num) {
        this.num = num;
    }

    public int getLen() {
        // Recomputed on each call; for example, 3 blocks give 3*245+1 = 736 bytes.
        len= block.size()*SpotarPatchDataEntry.EntyDatalen+1;
        return len;
    }


    public ArrayList<SpotarPatchDataEntry> getBlock() {
        return block;
    }

    public void addBlock(SpotarPatchDataEntry dataEntry) {
        if(block==null){
            block=new ArrayList<SpotarPatchDataEntry>();
        }
        block.add(dataEntry);
    }

}
