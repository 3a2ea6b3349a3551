/*
 * Request body pairing a member user id with an int notification flag. The empty constructor
 * leaves both at 0, and Gson still writes those zeros.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqFamilySetting {
    @SerializedName("memberUserId")
    public int memberUserId;

    @SerializedName("enableNotification")
    public int enableNotification;

    public ReqFamilySetting(int memberUserId, int enableNotification) {
        this.memberUserId = memberUserId;
        this.enableNotification = enableNotification;
    }

    public ReqFamilySetting() {
    }
}
