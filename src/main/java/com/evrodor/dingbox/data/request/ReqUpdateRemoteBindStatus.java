/*
 * Request body with a colon-free hwid, a firmware version, a product id and an int bind time. The
 * field names serve as the JSON keys.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;

@NotProguard
public class ReqUpdateRemoteBindStatus {
    private String hwid;

    private String firmwareVersion;

    private String hwProdId;

    private int bindTime;



    public void setHwid(String hwid) {
        // Strips the colons. A null hwid throws NullPointerException.
        this.hwid = hwid.replace(":", "");
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHwProdId(String hwProdId) {
        this.hwProdId = hwProdId;
    }

    public void setBindTime(int bindTime) {
        this.bindTime = bindTime;
    }
}
