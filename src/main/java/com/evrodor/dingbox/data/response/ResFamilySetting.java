/*
 * Response payload whose enableNotification flag counts as on only when it is exactly 1.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

public class ResFamilySetting {
    @SerializedName("enableNotification")
    public int enableNotification; // 1:开启推送

    public boolean isNotificationEnabled() {
        return enableNotification == 1;
    }
}
