/*
 * Wraps ReqBoxInfo entries under the JSON key mboxes, so several boxes go out in one request body.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReqBoxsStatus {

    @SerializedName("mboxes")
    private List<ReqBoxInfo> mboxes;

    public void setMboxes(List<ReqBoxInfo> mboxes) {
        this.mboxes = mboxes;
    }
}
