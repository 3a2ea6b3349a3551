/*
 * Encodes and decodes the fixed 8-byte outer head: magic byte, version, length, command id and
 * sequence. Unlike the data head it is big-endian. toBytes writes each field as stored, and
 * parseFrom reads them back in the same order.
 */
package com.jalrafen.protocol.ble;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JalrafenBleMessageHead implements Serializable {

    /**
     * Shared by all messages in the process and advanced by JalrafenBleMessage.newInstance; being
     * static, Java serialization leaves it out.
     */
    public static short seq;

    public static final int BLEMESSAGE_HEAD_LEN = 8;

    /**
     * Defaults to 0xFE for heads built here; parseFrom overwrites it with whatever the input
     * holds.
     */
    byte bMagicNumber = (byte) 0xFE;

    byte bVersion;

    short nLength;

    short nCmdId;

    short nSeq;

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(BLEMESSAGE_HEAD_LEN);
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put(bMagicNumber);
        buffer.put(bVersion);
        buffer.putShort(nLength);
        buffer.putShort(nCmdId);
        buffer.putShort(nSeq);

        return buffer.array();
    }

    /**
     * Needs at least 8 bytes or a BufferUnderflowException is thrown; the magic byte is not
     * checked, so it returns true for any input that long.
     */
    public boolean parseFrom(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);

        this.bMagicNumber = buffer.get();
        this.bVersion = buffer.get();
        this.nLength = buffer.getShort();
        this.nCmdId = buffer.getShort();
        this.nSeq = buffer.getShort();

        return true;

    }

    public byte getbMagicNumber() {
        return bMagicNumber;
    }

    public void setbMagicNumber(byte bMagicNumber) {
        this.bMagicNumber = bMagicNumber;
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
     * Given the body size, this stores the total frame size; a 40-byte protobuf payload gives 48.
     */
    public void setnLength(short nLength) {
        this.nLength = (short) (nLength + BLEMESSAGE_HEAD_LEN);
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


}
