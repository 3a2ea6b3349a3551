/*
 * Pairs a command id with the number of writes still expected for it. addWriteCallbeckOne lowers
 * the count by one per call, so the count reaches zero after as many calls as the starting value.
 */
package com.jalrafen.sdk.memobox.bledevice.entities;

public class BleMessageWriteStatusEntry {
     private short  cmdId;
     /**需要写入的个数**/
     private int wtriteNum;

    public BleMessageWriteStatusEntry(short cmdId, int wtriteNum) {
        this.cmdId = cmdId;
        this.wtriteNum = wtriteNum;
    }

    public short getCmdId() {
        return cmdId;
    }

    public void setCmdId(short cmdId) {
        this.cmdId = cmdId;
    }

    public int getWtriteNum() {
        return wtriteNum;
    }

    public void setWtriteNum(int wtriteNum) {
        this.wtriteNum = wtriteNum;
    }

    /**
     * Decrements with no check, so calls beyond the starting count make the value negative.
     */
    public  void  addWriteCallbeckOne(){
        wtriteNum--;
    }
}
