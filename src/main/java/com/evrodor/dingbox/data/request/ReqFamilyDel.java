/*
 * Request body carrying one member user id, which is fixed at construction.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqFamilyDel {
    @SerializedName("memberUserId")
    public int memberUserId;

    public ReqFamilyDel(int memberUserId) {
        this.memberUserId = memberUserId;
    }
}
