/*
 * Request body for a box's settings: its name, remind time length, firmware version and sound
 * switch, keyed by a colon-free hwid. Any int field left unset is sent as 0.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;
import com.google.gson.annotations.SerializedName;

@NotProguard
public class ReqSettingConfig {

    @SerializedName("hwid")
    private String hwid;//盒子的hwid

    @SerializedName("mboxName")
    private String mboxName;//盒子名称

    @SerializedName("remindTimeLength")
    private int remindTimeLength;//提醒时长

    @SerializedName("firmwareVersion")
    private String firmwareVersion;//固件版本号

    @SerializedName("hwProdId")
    private String hwProdId;//硬件产品ID

    @SerializedName("soundSwitch")
    private int soundSwitch;//声音开关

    public void setHwid(String hwid) {
        // Colons are stripped, so AA:BB:CC becomes AABBCC. A null argument throws
        // NullPointerException.
        this.hwid = hwid.replace(":", "");
    }

    public void setMboxName(String mboxName) {
        this.mboxName = mboxName;
    }

    public void setRemindTimeLength(int remindTimeLength) {
        this.remindTimeLength = remindTimeLength;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The value is stored as given, with no check on its range.
     */
    public void setSoundSwitch(int soundSwitch) {
        this.soundSwitch = soundSwitch;
    }
}
