/*
 * Wraps an inner payload in a 17-byte little-endian data head for sending, and unwraps one from a
 * protobuf SendDataRequest on receipt. newInstance fills the head's length and command id; toBytes
 * then writes the head followed by the body into one array sized by that length. pareFrom decodes
 * the protobuf, reads the head from the start of its data bytes, and takes the body from the bytes
 * after the head, up to the head's length.
 */
package com.jalrafen.protocol.ble;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class JalrafenBleData
{
    private JalrafenBleDataHead bodyHead;
    private byte[] mBody;

    /**
     * dataHeadLen is the body size only, because setnLength adds the 17-byte head; a 10-byte body
     * gives nLength 27.
     */
    public static JalrafenBleData newInstance(int dataHeadLen, short dataHeadCmdId, byte[] data){
        JalrafenBleDataHead dataHead = new JalrafenBleDataHead();
        dataHead.setnLength((short) dataHeadLen);
        dataHead.setnCmdId(dataHeadCmdId);
        return new JalrafenBleData(dataHead,data);
    }

    public JalrafenBleData()
    {
        bodyHead =  new JalrafenBleDataHead();
    }

    public JalrafenBleData(JalrafenBleDataHead bodyHead, byte[] mBody) {
        this.bodyHead = bodyHead;
        this.mBody = mBody;
    }


    public byte[] toBytes() throws IOException {

        // nLength already counts the head, so the body must fit in nLength minus 17 bytes or put
        // throws BufferOverflowException; a shorter body leaves zero bytes at the end.
        ByteBuffer buf = ByteBuffer.allocate(bodyHead.getnLength());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte[] head = bodyHead.toBytes();

        buf.put(head);

        if(mBody != null)
            buf.put(mBody);
        return buf.array();
    }

    public void pareFrom(byte[] data) throws IOException {
        BleWechatProto.SendDataRequest sendDataRequest = BleWechatProto.SendDataRequest.parseFrom(data);
        byte[] requestData = sendDataRequest.getData().toByteArray();
        // copyOfRange pads with zeros when the data is shorter than 17 bytes, so the head parse
        // never underflows.
        bodyHead.parseFrom(Arrays.copyOfRange(requestData,0,JalrafenBleDataHead.BLEDATA_HEAD_LEN));
        // Clamping to the data size stops a too-large length from padding the body: nLength 27
        // with 20 data bytes gives a 3-byte body, and nLength of 17 or less gives an empty body.
        int bodyEnd = Math.min(bodyHead.getnLength(), requestData.length);
        mBody = bodyEnd > JalrafenBleDataHead.BLEDATA_HEAD_LEN
                ? Arrays.copyOfRange(requestData,JalrafenBleDataHead.BLEDATA_HEAD_LEN,bodyEnd)
                : new byte[0];
    }

    public JalrafenBleDataHead getBodyHead() {
        return bodyHead;
    }

    public void setBodyHead(JalrafenBleDataHead bodyHead) {
        this.bodyHead = bodyHead;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(byte[] mBody) {
        this.mBody = mBody;
    }

}
