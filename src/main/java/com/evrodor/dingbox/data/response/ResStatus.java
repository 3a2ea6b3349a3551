/*
 * Response payload pairing a hwid, kept exactly as the server sends it, with an int bindStatus.
 * Absent keys give null and 0.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResStatus implements Serializable {

    @SerializedName("hwid")
    private String hwid;

    @SerializedName("bindStatus")
    private int bindStatus;

    public String getHwid() {
        return hwid;
    }

    public int getBindStatus() {
        return bindStatus;
    }
}
