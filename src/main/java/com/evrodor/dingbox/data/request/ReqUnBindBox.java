/*
 * Request body holding a colon-free hwid and a box token. It has no @SerializedName, so Gson takes
 * the keys from the field names.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;

@NotProguard
public class ReqUnBindBox {

    private String hwid;

    private String mboxToken;

    public void setHwid(String hwid) {
        this.hwid = hwid.replace(":", "");
    }

    public void setMboxToken(String mboxToken) {
        this.mboxToken = mboxToken;
    }
}
