/*
 * Holds the firmware details from a server reply. Gson fills the update notes, release date and
 * MD5 string by their JSON names, and the class has only getters for reading them back.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.common.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of sdk/version-check: the firmware the box can move to.
 */
@NotProguard
public class ResCheckBoxFirmware implements Serializable {

    @SerializedName("updateContent")
    private String updateContent;
    @SerializedName("releaseDate")
    private String releaseDate;
    @SerializedName("md5")
    private String md5;

    public String getUpdateContent() {
        return updateContent;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getMd5() {
        return md5;
    }
}
