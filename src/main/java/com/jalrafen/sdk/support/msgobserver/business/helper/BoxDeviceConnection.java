/*
 * Tracks the connection state of one box device: an atomic connect state, timestamps for
 * connecting, connected, sync finished and disconnected, and a status code. It also keeps a sync
 * retry counter capped by MAX_RETRY and write bookkeeping in the form of a remaining write count
 * and a command id. Most setters return this so calls can be chained. clone and the parcel methods
 * carry only the state, the four timestamps, status code, retry count and last sync time. Address,
 * error code, upgrade flag, write count and command id stay at their defaults in any copy.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

public class BoxDeviceConnection implements Parcelable {

    /**
     * Held in an AtomicInteger so that reads and writes of the state are atomic; the other fields
     * are plain.
     */
    private AtomicInteger mConnectState;

    private long mConnectingTime;
    private long mConnectedTime;
    private long mSyncFinishedTime;
    private long mDisconnectedTime;
    private int mStatusCode;

    private int mSyncRetry;  //同步重试次数
    private long mLastSyncAlarmMillis;
    private boolean isNewUpgradVersion;
    private int errorCode;
    private String mAddress;

    public boolean isNewUpgradVersion() {
        return isNewUpgradVersion;
    }

    public void setNewUpgradVersion(boolean isNewUpgradVersion) {
        this.isNewUpgradVersion = isNewUpgradVersion;
    }


    /**
     * canRetry allows another attempt while fewer than this many retries have been counted.
     */
    public static final int MAX_RETRY = 3; // 尝试3次
    /**
     * 连接设备超时statusCode
     */
    public static final int CONNECT_TIMEOUT_STATUSCODE = 9999;

    /**
     * Copies the state value into the copy's own AtomicInteger, so the two objects never share one
     * state holder.
     */
    @Override
    public BoxDeviceConnection clone() {
        BoxDeviceConnection s = new BoxDeviceConnection();
        s.mConnectState.set(mConnectState.get());
        s.mConnectingTime = mConnectingTime;
        s.mConnectedTime = mConnectedTime;
        s.mSyncFinishedTime = mSyncFinishedTime;
        s.mDisconnectedTime = mDisconnectedTime;
        s.mStatusCode = mStatusCode;
        s.mSyncRetry = mSyncRetry;
        s.mLastSyncAlarmMillis = mLastSyncAlarmMillis;
        return s;
    }

    public BoxDeviceConnection() {
        mConnectState = new AtomicInteger();
    }

    public long getConnectedTime() {
        return mConnectedTime;
    }

    public BoxDeviceConnection setConnectedTime(long connectedTime) {
        mConnectedTime = connectedTime;
        return this;
    }

    public long getConnectingTime() {
        return mConnectingTime;
    }

    public BoxDeviceConnection setConnectingTime(long connectingTime) {
        mConnectingTime = connectingTime;
        return this;
    }

    public int getConnectState() {
        return mConnectState.get();
    }

    public BoxDeviceConnection setConnectState(int connectState) {
        mConnectState.set(connectState);
        return this;
    }

    public long getDisconnectedTime() {
        return mDisconnectedTime;
    }

    public BoxDeviceConnection setDisconnectedTime(long disconnectedTime) {
        mDisconnectedTime = disconnectedTime;
        return this;
    }

    public long getSyncFinishedTime() {
        return mSyncFinishedTime;
    }

    public BoxDeviceConnection setSyncFinishedTime(long syncFinishedTime) {
        mSyncFinishedTime = syncFinishedTime;
        return this;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public BoxDeviceConnection setStatusCode(int statusCode) {
        mStatusCode = statusCode;
        return this;
    }

    /**
     * Resets the four timestamps and the status code, but leaves connect state, retry count and
     * last sync time as they are.
     */
    public void clearConnectTime() {
        mConnectingTime = 0;
        mConnectedTime = 0;
        mSyncFinishedTime = 0;
        mDisconnectedTime = 0;
        mStatusCode = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The AtomicInteger is written as a Serializable; the Parcel constructor reads every field
        // back in this exact order.
        dest.writeSerializable(this.mConnectState);
        dest.writeLong(this.mConnectingTime);
        dest.writeLong(this.mConnectedTime);
        dest.writeLong(this.mSyncFinishedTime);
        dest.writeLong(this.mDisconnectedTime);
        dest.writeInt(this.mStatusCode);
        dest.writeInt(this.mSyncRetry);
        dest.writeLong(this.mLastSyncAlarmMillis);
    }

    private BoxDeviceConnection(Parcel in) {
        this.mConnectState = (AtomicInteger) in.readSerializable();
        this.mConnectingTime = in.readLong();
        this.mConnectedTime = in.readLong();
        this.mSyncFinishedTime = in.readLong();
        this.mDisconnectedTime = in.readLong();
        this.mStatusCode = in.readInt();
        this.mSyncRetry = in.readInt();
        this.mLastSyncAlarmMillis = in.readLong();
    }

    public static final Parcelable.Creator<BoxDeviceConnection> CREATOR = new Parcelable.Creator<BoxDeviceConnection>() {
        public BoxDeviceConnection createFromParcel(Parcel source) {
            return new BoxDeviceConnection(source);
        }

        public BoxDeviceConnection[] newArray(int size) {
            return new BoxDeviceConnection[size];
        }
    };

    public int getSyncRetry() {
        return mSyncRetry;
    }

    /**
     * Resets only the retry count, so canRetry becomes true again.
     */
    public BoxDeviceConnection setSyncRetryZero() {
        mSyncRetry = 0;
        return this;
    }

    /**
     * Returns the count after incrementing. With MAX_RETRY at 3, canRetry is true at counts 0, 1
     * and 2, and false once the third increment returns 3.
     */
    public int incrRetry() {
        mSyncRetry++;
        return mSyncRetry;
    }

    public boolean canRetry() {
        return mSyncRetry < MAX_RETRY;
    }

    public String getAddress() {
        return mAddress;
    }

    public BoxDeviceConnection setAddress(String address) {
        mAddress = address;
        return this;
    }

    public long getLastSyncAlarmMillis() {
        return mLastSyncAlarmMillis;
    }

    public void setLastSyncAlarmMillis(long lastSyncAlarmMillis) {
        mLastSyncAlarmMillis = lastSyncAlarmMillis;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 发送
     */
    private int writeNum;

    public int getWriteNum() {
        return writeNum;
    }

    /**
     * Subtracts one per call with no lower bound applied.
     */
    public void setWriteNumDecline() {
        this.writeNum--;
    }

    public void setWriteNum(int writeNum) {
        this.writeNum = writeNum;
    }

    /**
     * write 是走的哪一个cmd
     */
    private short cmdId;

    public short getCmdId() {
        return cmdId;
    }

    public void setCmdId(short cmdId) {
        this.cmdId = cmdId;
    }
}
