/*
 * Builds and parses the outer frame: an 8-byte big-endian message head followed by a body.
 * newInstance serializes a JalrafenBleData, puts it in a protobuf RecvDataPush with an empty
 * BasePush, and heads it with a command id, the total length and the next value of the shared
 * sequence counter. pareFrom only undoes the framing, so the body it keeps is still the protobuf
 * bytes. The command id, package count, response count and callback flag are caller bookkeeping;
 * toBytes never writes them.
 */
package com.jalrafen.protocol.ble;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class JalrafenBleMessage {

    private final static String LOG_TAG = JalrafenBleMessage.class.getSimpleName();
    private JalrafenBleMessageHead bodyHead;
    private byte[] mBody;

    private short bodyCmdID;
    private int pkgNum;

    private boolean isCallBackCmdAlways;

    private int recvRspNum;

    /**
     * The default command 30001 fits in a short, so the cast keeps its value.
     */
    public static JalrafenBleMessage newInstance(JalrafenBleData dataBody) {
        return newInstance((short) JalrafenBleMessageCommon.SmartPkgCmd.ECI_PUSH_RECVDATA, dataBody);
    }

    public static JalrafenBleMessage newInstance(short cmdId, JalrafenBleData dataBody) {
        try {
            BleWechatProto.RecvDataPush.Builder bufferBuilder = BleWechatProto.RecvDataPush.newBuilder();
            bufferBuilder.setBasePush(BleWechatProto.BasePush.newBuilder());
            bufferBuilder.setData(ByteString.copyFrom(dataBody.toBytes()));
            byte[] data = bufferBuilder.build().toByteArray();
            JalrafenBleMessageHead messageHead = new JalrafenBleMessageHead();
            messageHead.setnCmdId(cmdId);
            messageHead.setnLength((short) data.length);
            // The shared counter is advanced before use, so the first message gets sequence 1;
            // after 32767 it wraps to -32768.
            JalrafenBleMessageHead.seq++;
            messageHead.setnSeq(JalrafenBleMessageHead.seq);
            return new JalrafenBleMessage(messageHead, data);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers get null when the data body fails to serialize, and must check for it.
        return null;
    }

    public boolean isCallBackCmdAlways() {
        return isCallBackCmdAlways;
    }

    public void setCallBackCmdAlways(boolean callBackCmdAlways) {
        isCallBackCmdAlways = callBackCmdAlways;
    }

    public JalrafenBleMessage() {
        bodyHead = new JalrafenBleMessageHead();
    }

    public JalrafenBleMessage(JalrafenBleMessageHead bodyHead, byte[] mBody) {
        this.bodyHead = bodyHead;
        this.mBody = mBody;
    }


    public byte[] toBytes() {

        // setnLength added the 8-byte head, so the buffer holds exactly the head plus the protobuf
        // payload built by newInstance.
        ByteBuffer buf = ByteBuffer.allocate(bodyHead.getnLength());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte[] head = bodyHead.toBytes();

        buf.put(head);

        if (mBody != null)
            buf.put(mBody);
        return buf.array();
    }

    public int getRecvRspNum() {
        return recvRspNum;
    }

    public void setRecvRspNum(int recvRspNum) {
        this.recvRspNum = recvRspNum;
    }

    public void incrRecvRspNum() {
        this.recvRspNum++;
    }

    public short getBodyCmdID() {
        return bodyCmdID;
    }

    public JalrafenBleMessage setBodyCmdID(short bodyCmdID) {
        this.bodyCmdID = bodyCmdID;
        return this;
    }

    public int getPkgNum() {
        return pkgNum;
    }

    public void setPkgNum(int pkgNum) {
        this.pkgNum = pkgNum;
    }

    /**
     * The head read comes from the first 8 bytes; copyOfRange pads shorter input with zeros.
     */
    public void pareFrom(byte[] data) {
        bodyHead.parseFrom(Arrays.copyOfRange(data, 0, JalrafenBleMessageHead.BLEMESSAGE_HEAD_LEN));
        // nLength already includes the header, so the body ends at nLength
        int bodyEnd = Math.min(bodyHead.getnLength(), data.length);
        // A length of 8 or less, such as a head-only frame, yields an empty body rather than an
        // invalid range.
        mBody = bodyEnd > JalrafenBleMessageHead.BLEMESSAGE_HEAD_LEN
                ? Arrays.copyOfRange(data, JalrafenBleMessageHead.BLEMESSAGE_HEAD_LEN, bodyEnd)
                : new byte[0];
    }

    public JalrafenBleMessageHead getBodyHead() {
        return bodyHead;
    }

    public void setBodyHead(JalrafenBleMessageHead bodyHead) {
        this.bodyHead = bodyHead;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(byte[] mBody) {
        this.mBody = mBody;
    }


}
