/*
 * Holds a request an application sends: service name, uin, command, timeout, app and SSO sequence
 * numbers, payload bytes, reply and force-send flags, an optional file path and a string-keyed
 * attribute map. It crosses processes as a Parcelable whose writeToParcel and readFromParcel share
 * one field order; CREATOR rebuilds instances through the Parcel constructor. toSendPacket packs
 * the app id, command, flag and payload into a serialized MessagePacket.PacketMessage, which
 * carries the same fields RevMsg's packet constructor reads. serviceCmdCode is neither parceled
 * nor packed.
 */
package com.jalrafen.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.jalrafen.protocol.base.MessagePacket;

import java.util.HashMap;

/**
 * 发送数据的Model
 */
public class SendMsg implements Parcelable {
    private String serviceName;
    private String uin;
    private String serviceCmd;
    private int serviceCmdCode;
    /**
     * The -1 defaults here and for appSeq, ssoSeq and mFlag are only initial values; nothing in
     * this class checks them.
     */
    private long timeout = -1;
    private int appId;
    private int appSeq = -1;
    /**
     * Must not become null through putWupBuffer, since writeToParcel reads its length and
     * toSendPacket copies it.
     */
    private byte[] wupBuffer = new byte[0];
    private boolean needResp = true;
    private int ssoSeq = -1;
    private int mFlag = -1;
    private boolean forceSend = false;
    private String mFilePath = null;

    public SendMsg() {
    }

    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    // ////////////////////////
    // writeToParcel
    // ////////////////////////
    public int describeContents() {
        return 0;
    }

    /**
     * Write the object into a Parcel to be sent through IPC
     * 
     */
    public void writeToParcel(Parcel out, int flags) {
        try {
            // This order is the wire format and must match readFromParcel position by position.
            // Booleans travel as one byte, 1 or 0, and each byte array is preceded by its length.
            out.writeInt(appId);
            out.writeInt(appSeq);
            out.writeString(serviceName);
            out.writeString(uin);
            out.writeString(serviceCmd);
            out.writeLong(timeout);
            out.writeByte(needResp ? (byte) 1 : (byte) 0);
            out.writeInt(wupBuffer.length);
            out.writeByteArray(wupBuffer);
            out.writeInt(ssoSeq);
            out.writeInt(mFlag);
            out.writeByte(forceSend ? (byte) 1 : (byte) 0);
            out.writeString(mFilePath);
            out.writeMap(attributes);
        } catch (RuntimeException e) {
            Log.d("BaseMsg", "writeToParcel RuntimeException", e);
            throw e;
        }
    }

    public void readFromParcel(Parcel in) {
        try {
            appId = in.readInt();
            appSeq = in.readInt();
            serviceName = in.readString();
            uin = in.readString();
            serviceCmd = in.readString();
            timeout = in.readLong();
            // Any non-zero byte reads as true, matching the 1 written for true.
            needResp = (in.readByte() != 0);
            int length = in.readInt();
            // The array is sized from the length written just before it; readByteArray expects the
            // two lengths to match.
            wupBuffer = new byte[length];
            in.readByteArray(wupBuffer);
            ssoSeq = in.readInt();
            mFlag = in.readInt();
            forceSend = (in.readByte() != 0);
            mFilePath = in.readString();
            attributes.clear();
            // Clearing first keeps entries from an earlier read out of the map; values are
            // unmarshalled with this class's loader.
            in.readMap(attributes, SendMsg.class.getClassLoader());
        } catch (RuntimeException e) {
            Log.d("", "readFromParcel RuntimeException", e);
            throw e;
        }
    }

    public static final Creator<SendMsg> CREATOR = new Creator<SendMsg>() {
        public SendMsg createFromParcel(Parcel source) {
            return new SendMsg(source);
        }

        public SendMsg[] newArray(int size) {
            return new SendMsg[size];
        }
    };

    public SendMsg(Parcel in) {
        // Field initializers run before this, so serviceCmdCode keeps 0 because it is not in the
        // parcel.
        readFromParcel(in);
    }

    public String toString() {
        return "SendMsg: serviceCmd:" + serviceCmdCode + " appSeq:" + appSeq;
    }

    // ////////////////////////
    // utils method define
    // ////////////////////////
    public byte[] getWupBuffer() {
        return wupBuffer;
    }

    public void putWupBuffer(byte[] busiBuf) {
        this.wupBuffer = busiBuf;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long out) {
        this.timeout = out;
    }

    /**
     * Same value as getServiceName; both read serviceName.
     */
    public String getDestServiceId() {
        return serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUin() {
        return uin;
    }

    public String getServiceCmd() {
        return serviceCmd;
    }

    public boolean isNeedCallback() {
        return needResp;
    }

    public void setNeedCallback(boolean needRes) {
        this.needResp = needRes;
    }

    public boolean isForceSend() {
        return forceSend;
    }

    public void setForceSend(boolean forceSend) {
        this.forceSend = forceSend;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(int appSeq) {
        this.appSeq = appSeq;
    }

    public int getRequestSsoSeq() {
        return this.ssoSeq;
    }

    public void setRequestSsoSeq(int ssoSeq) {
        this.ssoSeq = ssoSeq;
    }

    public Object addAttribute(String key, Object obj) {
        return attributes.put(key, obj);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key, T df) {
        // A key mapped to null returns null rather than df, because the test is containsKey.
        if (attributes.containsKey(key)) {
            return (T) attributes.get(key);
        }
        return df;
    }

    public HashMap<String, Object> getAttributes() {
        // Returns the live map; changes made through it are parceled with this object.
        return attributes;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 设置uin值
     * 
     * @param uin
     */
    public void setUin(String uin) {
        this.uin = uin;
    }

    /**
     * 调用指令
     * 
     * @param serviceCmd
     */
    public void setServiceCmd(String serviceCmd) {
        this.serviceCmd = serviceCmd;
    }

    public int getFlag() {
        return mFlag;
    }

    /**
     * 默认为-1
     */
    public void setFlag(int flag) {
        this.mFlag = flag;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * @param filePath 文件路径
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }


    /**
     * Puts appId, serviceCmd and mFlag (as type) in the header, and serviceCmd again with a copy
     * of wupBuffer in the body. Example: appId 3, serviceCmd "a", mFlag -1 and an empty buffer
     * give header (3, "a", -1) and body ("a", empty).
     */
    public byte[] toSendPacket() {
        MessagePacket.PacketMessage.Builder builder = MessagePacket.PacketMessage.newBuilder();
        MessagePacket.Header.Builder headerBuilder = MessagePacket.Header.newBuilder();
        headerBuilder.setAppid(appId);
        // serviceCmd must be set before this call, because protobuf builders reject a null string.
        headerBuilder.setCMD(serviceCmd);
        headerBuilder.setType(mFlag);
        MessagePacket.Body.Builder bd = MessagePacket.Body.newBuilder();
        bd.setCMD(serviceCmd);
        // ByteString.copyFrom copies the array, so later changes to wupBuffer do not alter the
        // built packet.
        bd.setBodys(ByteString.copyFrom(wupBuffer));
        builder.setHeader(headerBuilder.build());
        builder.setBody(bd.build());
        MessagePacket.PacketMessage toMsg = builder.build();
        // Returns protobuf wire bytes; parsing them as PacketMessage and passing the result to
        // RevMsg's packet constructor recovers the command, app id, flag and payload.
        return toMsg.toByteArray();
    }

    public int getServiceCmdCode() {
		return serviceCmdCode;
	}
	public void setServiceCmdCode(int serviceCmdCode) {
		this.serviceCmdCode = serviceCmdCode;
	}

}
