/*
 * Describes one box by a colon-free hwid, a product id and a firmware version. ReqBoxsStatus sends
 * a list of these.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqBoxInfo {
    @SerializedName("hwid")
    private String hwid;
    @SerializedName("hwProdId")
    private String hwProdId;
    @SerializedName("firmwareVersion")
    private String firmwareVersion;

    public void setHwid(String hwid) {
        // Removes every colon. The hwid must not be null.
        this.hwid = hwid.replace(":", "");
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
