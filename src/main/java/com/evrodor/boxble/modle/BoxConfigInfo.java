/*
 * Holds a control box's identity, parsed once from the hex form of a BLE scan record, plus its
 * reminder settings. The settings start at fixed defaults and are replaced from a BoxSettingInfo
 * or one at a time through setters. Identity numbers stay at -1, hwid stays "0" and bindingFlag
 * stays null until parsed or set from decimal strings. getDeviceTag joins vid, pid and hardware
 * version into one key.
 */
package com.evrodor.boxble.modle;

import com.evrodor.boxble.order.bean.BoxSettingInfo;

import java.io.Serializable;
import java.util.Locale;

/**
 * 控制盒的配置数据
 */
public class BoxConfigInfo implements Serializable {
    //设备的ProductId
    private int pid = -1;
    //设备的VendorId
    private int vid = -1;
    //固件版本
    private int firmwareVersion = -1;
    //协议版本
    private int protocolVersion = -1;
    //硬件版本
    private int hardwareVersion = -1;
    //控制盒ID
    private String hwid = "0";

    //是否绑定
    private String bindingFlag;


    //声音开关
    private int audioSwitcher = -1;
    //常规提醒间隔
    private int normalInterval = 10;
    //服药前提醒时间
    private int earlyTime = 20;
    //服药后延迟时间
    private int delayTime = 20;
    //声音提示间隔
    private int remindInterval = 10;


    public BoxConfigInfo() {
    }

    /**
     * Each byte becomes two hex characters, so character offsets are twice the byte offsets. Byte
     * 5 is pid and byte 6 is vid. Bytes 7 to 12 are the hwid, kept as 12 hex characters. Bytes 13,
     * 14 and 15 are the firmware, protocol and hardware versions. Byte 16 is the binding flag,
     * kept as two hex characters.
     */
    public BoxConfigInfo(byte[] bytes) {
        String scanDataHex = toHexString(bytes);// 扫描数据转为十六进制字符串
        // The hex string always has even length, so this test needs at least 18 bytes. A shorter
        // record leaves every identity field at its default.
        if (scanDataHex.length() > 34) {
            this.pid = Integer.parseInt(scanDataHex.substring(10, 12), 16);
            this.vid = Integer.parseInt(scanDataHex.substring(12, 14), 16);
            this.hwid = scanDataHex.substring(14, 26);
            this.firmwareVersion = Integer.parseInt(scanDataHex.substring(26, 28), 16);
            this.protocolVersion = Integer.parseInt(scanDataHex.substring(28, 30), 16);
            this.hardwareVersion = Integer.parseInt(scanDataHex.substring(30, 32), 16);
            this.bindingFlag = scanDataHex.substring(32, 34);
        }
    }

    /**
     * Copies only the five reminder settings. The identity fields parsed from the scan record are
     * left untouched.
     */
    public void applySettings(BoxSettingInfo settingInfo) {
        this.audioSwitcher = settingInfo.getAudioSwitcher();
        this.normalInterval = settingInfo.getNormalInterval();
        this.earlyTime = settingInfo.getEarlyTime();
        this.delayTime = settingInfo.getDelayTime();
        this.remindInterval = settingInfo.getRemindInterval();
    }


    public void setAudioSwitcher(int audioSwitcher) {
        this.audioSwitcher = audioSwitcher;
    }

    public void setNormalInterval(int normalInterval) {
        this.normalInterval = normalInterval;
    }

    public void setEarlyTime(int earlyTime) {
        this.earlyTime = earlyTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
    }


    public int getAudioSwitcher() {
        return audioSwitcher;
    }

    public int getNormalInterval() {
        return normalInterval;
    }

    public int getEarlyTime() {
        return earlyTime;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int getRemindInterval() {
        return remindInterval;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getHwid() {
        return hwid;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public String getBindingFlag() {
        return bindingFlag;
    }


    /**
     * These identity setters parse decimal, not hex, so "12" gives 12. A non-numeric string throws
     * NumberFormatException.
     */
    public void setPid(String pid) {
        this.pid = Integer.parseInt(pid);
    }

    public void setVid(String vid) {
        this.vid = Integer.parseInt(vid);
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = Integer.parseInt(firmwareVersion);
    }

    public void setProtocolVersion(String protocalVersion) {
        this.protocolVersion = Integer.parseInt(protocalVersion);
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = Integer.parseInt(hardwareVersion);
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public void setBindingFlag(String bindingFlag) {
        this.bindingFlag = bindingFlag;
    }

    /**
     * For vid 2, pid 1 and hardware version 3 the tag is "2_1_3". Before any parse it is
     * "-1_-1_-1".
     */
    public String getDeviceTag() {
        return getVid() + "_" + getPid() + "_" + getHardwareVersion();
    }

    /**
     * Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 gives "ff", upper-cased to
     * "FF". A single digit such as "a" for 10 is padded to "0A".
     */
    private String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        String hexString;
        for (byte aByte : bytes) {
            hexString = Integer.toHexString(aByte & 0xFF);
            if (hexString.length() == 1) {
                hex.append("0");
            }
            hex.append(hexString.toUpperCase(Locale.CHINA));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return "BoxConfigInfo{" +
                "pid='" + pid + '\'' +
                ", vid='" + vid + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", protocalVersion='" + protocolVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", hwid='" + hwid + '\'' +
                ", isBinding='" + bindingFlag + '\'' +
                ", audioSwitcher=" + audioSwitcher +
                ", normalInterval=" + normalInterval +
                ", earlyTime=" + earlyTime +
                ", delayTime=" + delayTime +
                '}';
    }
}
