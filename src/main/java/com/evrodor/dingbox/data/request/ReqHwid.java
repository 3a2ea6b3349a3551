/*
 * Request body holding only a colon-free hwid. It has no @SerializedName, so Gson uses the field
 * name as the key.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;

@NotProguard
public class ReqHwid {
    private String hwid;

    public void setHwid(String hwid) {
        this.hwid = hwid.replace(":", "");
    }
}
