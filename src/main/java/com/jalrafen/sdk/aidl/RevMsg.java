/*
 * Holds a reply delivered to an application: result code and message, sequence numbers, command,
 * payload bytes, cookie, flag and a string-keyed attribute map. It crosses processes as a
 * Parcelable: writeToParcel and readFromParcel must keep one field order, and CREATOR rebuilds
 * instances through the Parcel constructor. It can also be built from a decoded
 * MessagePacket.PacketMessage, taking command, app id, type and body bytes and marking itself
 * successful. A result code of 10 means success. The serviceCmdCode, fromVersion and mHead fields
 * are not written to the parcel, so a received copy has them at their defaults.
 */
package com.jalrafen.sdk.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalrafen.protocol.base.MessagePacket;
import com.jalrafen.protocol.base.JalrafenMessageHead;

import java.util.HashMap;

/**
 * 返回给应用的数据为RevMsg对象
 */
public class RevMsg implements Parcelable, Cloneable {
    private static final String tag = "RevMsg";

    /**
     * 10 means success (see isSuccess); the uin/command constructors start at 1 and the packet
     * constructor at 10.
     */
    private int resultCode; // 返回给应用的错误码
    private String errorMsg = "";
    private int ssoSeq = -1; // 此次发送请求的Sequence
    private int appSeq = -1; // 此次发送请求的应用的Sequence
    /**
     * The constructors never leave this or msgCookie null; a null set later through putWupBuffer
     * or setMsgCookie makes writeToParcel throw when it reads the length.
     */
    private byte[] wupBuffer = new byte[0];
    /**
     * Written with Parcel.writeMap, so every value must be a type a Parcel can hold.
     */
    public HashMap<String, Object> attributes = new HashMap<String, Object>();
    private byte fromVersion = 1;
    private byte[] msgCookie = new byte[0];

	private int serviceCmdCode;
    private String uin;
    private String serviceCmd;

    private int appId;
    
    private int flag;

    private JalrafenMessageHead mHead; // 帧头
    @Deprecated
    public Bundle extraData = new Bundle();

    // ////////////////////////
    // constructors define
    // ////////////////////////
    public RevMsg() {
        // Records fromVersion in extraData at construction; setFromVersion later changes only the
        // field, not this entry.
        extraData.putByte("version", fromVersion);
    }

    public RevMsg(int appId, int appSeq, String uin, String serviceCmd) {
        this.resultCode = 1;
        this.appId = appId;
        this.appSeq = appSeq;
        this.uin = uin;
        this.serviceCmd = serviceCmd;
        extraData.putByte("version", fromVersion);
    }

    public RevMsg(String uin, String serviceCmd) {
        this(-1, -1, uin, serviceCmd);

        extraData.putByte("version", fromVersion);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write the object into a Parcel to be sent through IPC
     * 
     */
    public void writeToParcel(Parcel out, int flags) {
        try {
            // This order is the wire format; readFromParcel reads the same fields in the same
            // positions, so a new field must be added to both at the same place.
            out.writeInt(appId);
            out.writeInt(appSeq);
            out.writeInt(resultCode);
            out.writeString(uin);
            out.writeString(serviceCmd);
            out.writeBundle(extraData);
            out.writeMap(attributes);
            out.writeInt(ssoSeq);
            out.writeString(errorMsg);
            // The explicit length lets the reader allocate an array of exactly this size before
            // readByteArray fills it.
            out.writeInt(wupBuffer.length);
            out.writeByteArray(wupBuffer);
            out.writeInt(msgCookie.length);
            out.writeByteArray(msgCookie);
            out.writeInt(flag);

        } catch (RuntimeException e) {
            Log.d(tag, "writeToParcel RuntimeException", e);
            // Rethrown after logging so the Binder caller still sees the failure.
            throw e;
        }
    }

    public void readFromParcel(Parcel in) {
        try {
            appId = in.readInt();
            appSeq = in.readInt();
            resultCode = in.readInt();
            uin = in.readString();
            serviceCmd = in.readString();
            extraData.clear();
            // The received bundle replaces the old one; the clear above only empties the instance
            // being dropped.
            extraData = in.readBundle();
            attributes.clear();
            // Values are unmarshalled with this class's loader, so custom Parcelable values must
            // be loadable by it.
            in.readMap(attributes, getClass().getClassLoader());
            extraData.getByte("version");
            ssoSeq = in.readInt();
            errorMsg = in.readString();
            int len = in.readInt();
            // readByteArray fills this array and expects its length to equal the one stored in the
            // parcel.
            wupBuffer = new byte[len];
            in.readByteArray(wupBuffer);
            len = in.readInt();
            msgCookie = new byte[len];
            in.readByteArray(msgCookie);
            flag = in.readInt();

        } catch (RuntimeException e) {
            Log.d(tag, "readFromParcel RuntimeException", e);
            throw e;
        }
    }

    public static final Creator<RevMsg> CREATOR = new Creator<RevMsg>() {

        @Override
        public RevMsg createFromParcel(Parcel in) {
            return new RevMsg(in);
        }

        @Override
        public RevMsg[] newArray(int size) {
            return new RevMsg[size];
        }
    };

    /**
     * Used by CREATOR; field initializers run first, so fields absent from the parcel keep their
     * defaults.
     */
    public RevMsg(Parcel in) {
        readFromParcel(in);
    }

    public String toString() {
        return "RevMsg failCode:" + resultCode + " errorMsg:" + errorMsg + " serviceCmd:" + serviceCmdCode
                + " appId:" + appId + " appSeq:" + appSeq;
    }
    /**
     * Command and app id come from the header, header type becomes flag, and body bytes become the
     * payload. uin stays null, the sequences stay -1 and errorMsg stays empty.
     */
    public RevMsg(MessagePacket.PacketMessage req) {
        extraData.putByte("version", fromVersion);
        MessagePacket.Header header = req.getHeader();
        MessagePacket.Body body = req.getBody();
        serviceCmd = header.getCMD();
        appId = header.getAppid();
        flag = header.getType();
        putWupBuffer(body.getBodys().toByteArray());
        resultCode = 10;
    }

    public byte[] getWupBuffer() {
        return wupBuffer;
    }

    public void putWupBuffer(byte[] busiBuf) {
        this.wupBuffer = busiBuf;
    }

    /**
     * @return 是否调用成功
     */
    public boolean isSuccess() {
        return resultCode == 10;
    }

    public void setBusinessFail(int fail_code) {
        this.resultCode = fail_code;
    }

    public void setBusinessFail(int fail_code, String errMsg) {
        this.resultCode = fail_code;
        this.errorMsg = errMsg;
    }

    public void setBusinessFail(int resutlCode, int fail_code, String errMsg) {
        this.resultCode = fail_code;
        this.errorMsg = errMsg;
    }

    /**
     * Treats -1 as no code: with resultCode -1 and notfound 0 it returns 0; any other resultCode
     * is returned as is.
     */
    public int getBusinessFailCode(int notfound) {
        return resultCode != -1 ? resultCode : notfound;
    }

    public int getBusinessFailCode() {
        return resultCode;
    }
    
    public int getFlag() {
        return flag;
    }
    
    public String getBusinessFailMsg() {
        return errorMsg;
    }

    /**
     * 注意:该接口会覆盖掉当前已设置的失败错误
     */
    public void setMsgSuccess() {
        resultCode = 10;
    }

    public void setMsgFail() {
        resultCode = 1;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUin() {
        return uin;
    }

    public String getServiceCmd() {
        return serviceCmd;
    }
    public void setServiceCmd(String serviceCmd) {
    	this.serviceCmd = serviceCmd;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public Object addAttribute(String key, Object obj) {
        return attributes.put(key, obj);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key, T df) {
        // Uses containsKey rather than a null check, so a key mapped to null returns null, not df;
        // the unchecked cast fails only where the caller uses a value of the wrong type.
        if (attributes.containsKey(key)) {
            return (T) attributes.get(key);
        }
        return df;
    }

    /**
     * Returns the live map; changes made through it are parceled with this object.
     */
    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public int getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(int appSeq) {
        this.appSeq = appSeq;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getRequestSsoSeq() {
        return this.ssoSeq;
    }

    public void setRequestSsoSeq(int seq) {
        this.ssoSeq = seq;
    }

    public byte getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(byte fromVersion) {
        this.fromVersion = fromVersion;
    }

    public int getServiceCmdCode() {
        return serviceCmdCode;
    }

    public void setServiceCmdCode(int serviceCmdCode) {
        this.serviceCmdCode = serviceCmdCode;
    }

    public void setResultCode(int value) {
        this.resultCode = value;
    }

    public JalrafenMessageHead getHead(){
        return mHead;
    }

    /**
     * Returns this so calls can be chained; the head is not parceled.
     */
    public RevMsg setHead(JalrafenMessageHead head){
        mHead = head;
        return this;
    }

    public byte[] getMsgCookie() {
        return msgCookie;
    }

    public void setMsgCookie(byte[] cookie) {
        this.msgCookie = cookie;
    }

    /**
     * Like the four-argument constructor, starts as failed (1) and also stores the cookie; a null
     * cookie makes writeToParcel throw.
     */
    public RevMsg(int appId, int appSeq, String uin, String cmd, byte[] msgCookie) {
        this.resultCode = 1;
        this.appId = appId;
        this.appSeq = appSeq;
        this.uin = uin;
        this.serviceCmd = cmd;
        this.msgCookie = msgCookie;
        extraData.putByte("version", fromVersion);
    }
}
