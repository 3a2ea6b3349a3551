/*
 * Response payload whose status reads as enabled only when it is exactly 1.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

public class ResFamilyNotifycation {

    @SerializedName("status")
    public int status;

    public boolean isNotificationEnabled(){
        return status == 1;
    }
}
