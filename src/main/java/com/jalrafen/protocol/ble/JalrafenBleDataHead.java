/*
 * Encodes and decodes a fixed 17-byte little-endian head: version byte, length, command id, error
 * code, 8-byte user id and sequence (1+2+2+2+8+2). toBytes and parseFrom use the same field order,
 * so one reverses the other, except for the user id as noted below.
 */
package com.jalrafen.protocol.ble;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JalrafenBleDataHead implements Serializable {

    /**
     * Must equal the sum of the field sizes written by toBytes, or the allocated buffer overflows.
     */
    public static final int BLEDATA_HEAD_LEN = 17;

    private byte bVersion = 0x01;

    private short nLength;

    private short nCmdId;

    private short nErrorCode = 0;

    private long nUid = 0;

    private short nSeq = 1;

    public byte[] toBytes() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(BLEDATA_HEAD_LEN) ;
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(bVersion);
        buffer.putShort(nLength);
        buffer.putShort(nCmdId);
        buffer.putShort(nErrorCode);
        // The user id comes from the current account, not from nUid, so setnUid has no effect on
        // the written bytes.
        buffer.putLong(BaseApplication.mQQCore.mAccountManager.getUid());
        LogUtils.i("test","Ble Data Head set UID = "+BaseApplication.mQQCore.mAccountManager.getUid());
        buffer.putShort(nSeq);

        return buffer.array();
    }

    /**
     * Needs at least 17 bytes or a BufferUnderflowException is thrown; no field is checked, so it
     * returns true for any input that long.
     */
    public boolean parseFrom(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        bVersion = buffer.get();
        // Stored as read from the wire; unlike setnLength, nothing is added here.
        nLength = buffer.getShort();
        nCmdId = buffer.getShort();
        nErrorCode = buffer.getShort();
        nUid = buffer.getLong();
        LogUtils.i("test","Ble Data Head get UID = "+nUid);
        nSeq = buffer.getShort();

        return true;
    }

    public byte getbVersion() {
        return bVersion;
    }

    public void setbVersion(byte bVersion) {
        this.bVersion = bVersion;
    }

    public short getnLength() {
        return nLength;
    }

    /**
     * The argument is the body size and the stored value is the total size; a body above 32750
     * bytes wraps the short to a negative length.
     */
    public void setnLength(short nLength) {
        this.nLength = (short)(nLength+BLEDATA_HEAD_LEN);
    }

    public short getnCmdId() {
        return nCmdId;
    }

    public void setnCmdId(short nCmdId) {
        this.nCmdId = nCmdId;
    }

    public short getnSeq() {
        return nSeq;
    }

    public void setnSeq(short nSeq) {
        this.nSeq = nSeq;
    }

    public long getnUid() {
        return nUid;
    }

    public void setnUid(long nUid) {
        this.nUid = nUid;
    }

    public short getnErrorCode() {
        return nErrorCode;
    }

    public void setnErrorCode(short nErrorCode) {
        this.nErrorCode = nErrorCode;
    }
}
