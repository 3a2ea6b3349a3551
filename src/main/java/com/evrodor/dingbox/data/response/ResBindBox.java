/*
 * Response payload for a bound box. It holds update times for the box, the plan and the records,
 * plan start and end times, and a nickname, hwid, token, product id, plan id, firmware version,
 * sound switch and remind time length. Every field has a plain getter and setter, so callers can
 * also change a parsed object.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.common.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@NotProguard
public class ResBindBox implements Serializable{

    /**
     * The update times are ints, so they are whole numbers. Any absent key leaves 0.
     */
    @SerializedName("mboxUpdatedTime")
    private int mboxUpdatedTime;
    @SerializedName("mplanUpdatedTime")
    private int mplanUpdatedTime;
    /**
     * The plan start and end times stay unparsed strings.
     */
    @SerializedName("mplanStartTime")
    private String mplanStartTime;
    @SerializedName("mrecordUpdatedTime")
    private int mrecordUpdatedTime;

    @SerializedName("nickname")//名称
    private String nickname;
    @SerializedName("hwid")//硬件id
    private String hwid;
    @SerializedName("mboxToken")//token
    private String mboxToken;
    @SerializedName("hwProdId")//硬件产品号
    private String hwProdId;
    @SerializedName("mplanId")//药方id
    private int mplanId;

    // 药方结束时间
    @SerializedName("mplanEndTime")
    private String mplanEndTime;

    /**
     * Read from the key fwVer, not from firmwareVersion, which the request classes here send.
     */
    @SerializedName("fwVer")
    private String fwVer;
    /**
     * These ints match the soundSwitch and remindTimeLength fields in ReqSettingConfig.
     */
    @SerializedName("soundSwitch")
    private int soundSwitch;
    @SerializedName("remindTimeLength")
    private int remindTimeLength;

    public int getMboxUpdatedTime() {
        return mboxUpdatedTime;
    }

    public void setMboxUpdatedTime(int mboxUpdatedTime) {
        this.mboxUpdatedTime = mboxUpdatedTime;
    }

    public int getMplanUpdatedTime() {
        return mplanUpdatedTime;
    }

    public void setMplanUpdatedTime(int mplanUpdatedTime) {
        this.mplanUpdatedTime = mplanUpdatedTime;
    }

    public int getMrecordUpdatedTime() {
        return mrecordUpdatedTime;
    }

    public void setMrecordUpdatedTime(int mrecordUpdatedTime) {
        this.mrecordUpdatedTime = mrecordUpdatedTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        // Stored as given, unlike the request setters, which strip colons. A hwid read here keeps
        // any colons the server sends.
        this.hwid = hwid;
    }

    public String getMboxToken() {
        return mboxToken;
    }

    public void setMboxToken(String mboxToken) {
        this.mboxToken = mboxToken;
    }

    public String getHwProdId() {
        return hwProdId;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    public int getMplanId() {
        return mplanId;
    }

    public void setMplanId(int mplanId) {
        this.mplanId = mplanId;
    }

    public String getMplanEndTime() {
        return mplanEndTime;
    }

    public void setMplanEndTime(String mplanEndTime) {
        this.mplanEndTime = mplanEndTime;
    }

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public int getSoundSwitch() {
        return soundSwitch;
    }

    public void setSoundSwitch(int soundSwitch) {
        this.soundSwitch = soundSwitch;
    }

    public int getRemindTimeLength() {
        return remindTimeLength;
    }

    public void setRemindTimeLength(int remindTimeLength) {
        this.remindTimeLength = remindTimeLength;
    }

    public String getMplanStartTime() {
        return mplanStartTime;
    }

    public void setMplanStartTime(String mplanStartTime) {
        this.mplanStartTime = mplanStartTime;
    }

    @Override
    public String toString() {
        // Prints the name, ids, token, plan id, end time, firmware and settings. The three update
        // times and mplanStartTime are left out.
        return "ResBindBox{" +
                "nickname='" + nickname + '\'' +
                ", hwid='" + hwid + '\'' +
                ", mboxToken='" + mboxToken + '\'' +
                ", hwProdId='" + hwProdId + '\'' +
                ", mplanId=" + mplanId +
                ", mplanEndTime='" + mplanEndTime + '\'' +
                ", fwVer='" + fwVer + '\'' +
                ", soundSwitch=" + soundSwitch +
                ", remindTimeLength=" + remindTimeLength +
                '}';
    }
}
