/*
 * Holds the fixed 94-byte header of a frame and converts it to and from big-endian bytes with
 * DataOutputStream and DataInputStream. toBytes and parseFrom walk the fields in one shared order,
 * starting with the package length. getHeadLen gives the size that JalrafenMessage uses to locate
 * the body. The byte-array fields keep their layout size only while the setters are given arrays
 * of the same lengths.
 */
package com.jalrafen.protocol.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class JalrafenMessageHead implements Serializable {

    /**
     * Array fields are written whole, so their lengths of 16, 12, 8 and 16 bytes are part of the
     * 94-byte layout.
     */
    byte[] aucDeviceMD5   = new byte[16];
    long    ullUID;
    /**
     * Signed 16-bit on the wire; codes above 0x7FFF read back negative.
     */
    short   usCommand;
    short   usSubCmd;
    int     ulAPPID;
    byte[] aucClientIPv6  = new byte[12];
    int     ulClientIP;
    short   usClientPort;
    int     ulConnIP;
    short   usConnPort;
    int     ulTraceID;
    byte   ucIsEncrypt;
    /**
     * Result code from the peer, one signed byte; JalrafenMessage.parseFrom logs it.
     */
    byte   ucResult;
    int     ulSeq;
    byte[] aucEcho        = new byte[8];
    byte[] aucReserved    = new byte[16];

    /**
     * Declared last but serialized first. It is the whole frame length including both marker
     * bytes, and JalrafenMessage computes the body size from it.
     */
    int     ulPkgLen;

    /**
     * Writes the fields in wire order; the result is 94 bytes only when the four arrays keep their
     * default lengths.
     */
    public byte[] toBytes() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(ulPkgLen);
        dos.writeLong(ullUID);
        dos.write(aucDeviceMD5);
        dos.writeShort(usCommand);
        dos.writeShort(usSubCmd);
        dos.writeInt(ulAPPID);
        dos.write(aucClientIPv6);
        dos.writeInt(ulClientIP);
        dos.writeShort(usClientPort);
        dos.writeInt(ulConnIP);
        dos.writeShort(usConnPort);
        dos.writeInt(ulTraceID);
        dos.writeByte(ucIsEncrypt);
        dos.writeByte(ucResult);
        dos.writeInt(ulSeq);
        dos.write(aucEcho);
        dos.write(aucReserved);

        return baos.toByteArray();
    }

    /**
     * Reads the fields in the same order toBytes writes them, filling the existing arrays in
     * place; expects bais to be positioned just after the start marker. A short stream makes
     * readInt, readLong or readShort throw EOFException; otherwise the method returns true.
     */
    public boolean parseFrom(ByteArrayInputStream bais) throws IOException{

        DataInputStream dis = new DataInputStream(bais);
        ulPkgLen = dis.readInt();
        ullUID = dis.readLong();
        dis.read(aucDeviceMD5);
        usCommand = dis.readShort();
        usSubCmd = dis.readShort();
        ulAPPID = dis.readInt();
        dis.read(aucClientIPv6);
        ulClientIP = dis.readInt();
        usClientPort = dis.readShort();
        ulConnIP = dis.readInt();
        usConnPort = dis.readShort();
        ulTraceID = dis.readInt();
        ucIsEncrypt = dis.readByte();
        ucResult = dis.readByte();
        ulSeq = dis.readInt();
        dis.read(aucEcho);
        dis.read(aucReserved);

        return true;
    }

    /**
     * Fixed at 94, whatever the arrays' current lengths are.
     */
    public static int getHeadLen() {

        // sum of the serialized field sizes, in write order
        return 4 + 8 + 16 + 2 + 2 + 4 + 12 + 4 + 2 + 4 + 2 + 4 + 1 + 1 + 4 + 8 + 16;
    }

    /**
     * Array getters return the field itself, so writing into the result changes the head.
     */
    public byte[] getClientIPv6() {
        return aucClientIPv6;
    }

    public JalrafenMessageHead setClientIPv6(byte[] aucClientIPv6) {
        this.aucClientIPv6 = aucClientIPv6;
        return this;
    }

    public byte[] getDeviceMD5() {
        return aucDeviceMD5;
    }

    /**
     * Array setters replace the field reference without checking its length; a different length
     * shifts every later field in the toBytes output.
     */
    public JalrafenMessageHead setDeviceMD5(byte[] aucDeviceMD5) {
        this.aucDeviceMD5 = aucDeviceMD5;
        return this;
    }

    public byte[] getEcho() {
        return aucEcho;
    }

    public JalrafenMessageHead setEcho(byte[] aucEcho) {
        this.aucEcho = aucEcho;
        return this;
    }

    public byte[] getReserved() {
        return aucReserved;
    }

    public JalrafenMessageHead setReserved(byte[] aucReserved) {
        this.aucReserved = aucReserved;
        return this;
    }

    public byte getIsEncrypt() {
        return ucIsEncrypt;
    }

    public JalrafenMessageHead setIsEncrypt(byte ucIsEncrypt) {
        this.ucIsEncrypt = ucIsEncrypt;
        return this;
    }

    public byte getResult() {
        return ucResult;
    }

    public JalrafenMessageHead setResult(byte ucResult) {
        this.ucResult = ucResult;
        return this;
    }

    public int getAPPID() {
        return ulAPPID;
    }

    public JalrafenMessageHead setAPPID(int ulAPPID) {
        this.ulAPPID = ulAPPID;
        return this;
    }

    public int getClientIP() {
        return ulClientIP;
    }

    public JalrafenMessageHead setClientIP(int ulClientIP) {
        this.ulClientIP = ulClientIP;
        return this;
    }

    public int getConnIP() {
        return ulConnIP;
    }

    public JalrafenMessageHead setConnIP(int ulConnIP) {
        this.ulConnIP = ulConnIP;
        return this;
    }

    public long getUID() {
        return ullUID;
    }

    public JalrafenMessageHead setUID(long ullUID) {
        this.ullUID = ullUID;
        return this;
    }

    public int getPkgLen() {
        return ulPkgLen;
    }

    /**
     * Set this to 2 + 94 + body length before calling JalrafenMessage.toBytes, which sizes its
     * buffer from it.
     */
    public JalrafenMessageHead setPkgLen(int ulPkgLen) {
        this.ulPkgLen = ulPkgLen;
        return this;
    }

    public int getSeq() {
        return ulSeq;
    }

    public JalrafenMessageHead setSeq(int ulSeq) {
        this.ulSeq = ulSeq;
        return this;
    }

    public int getTraceID() {
        return ulTraceID;
    }

    public JalrafenMessageHead setTraceID(int ulTraceID) {
        this.ulTraceID = ulTraceID;
        return this;
    }

    public short getClientPort() {
        return usClientPort;
    }

    public JalrafenMessageHead setClientPort(short usClientPort) {
        this.usClientPort = usClientPort;
        return this;
    }

    public short getCommand() {
        return usCommand;
    }

    public JalrafenMessageHead setCommand(short usCommand) {
        this.usCommand = usCommand;
        return this;
    }

    public short getConnPort() {
        return usConnPort;
    }

    public JalrafenMessageHead setConnPort(short usConnPort) {
        this.usConnPort = usConnPort;
        return this;
    }

    public short getSubCmd() {
        return usSubCmd;
    }

    public JalrafenMessageHead setSubCmd(short usSubCmd) {
        this.usSubCmd = usSubCmd;
        return this;
    }
}
