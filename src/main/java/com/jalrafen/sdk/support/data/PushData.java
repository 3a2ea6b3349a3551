/*
 * Holds a send time and a receive time as mutable int fields, set through the constructor or the
 * setters.
 */
package com.jalrafen.sdk.support.data;

public class PushData {
    private int sendTime;
    private int recvTime;

    public PushData(int sendTime, int recvTime) {
        this.sendTime = sendTime;
        this.recvTime = recvTime;
    }

    public int getSendTime() {
        return sendTime;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public int getRecvTime() {
        return recvTime;
    }

    public void setRecvTime(int recvTime) {
        this.recvTime = recvTime;
    }
}
