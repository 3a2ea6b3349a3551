/*
 * Request body listing plan item ids under mplanItemIds. The list reference is stored as given,
 * not copied.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReqStartPlan {
    @SerializedName("mplanItemIds")
    List<Integer> mplanItemIds;

    public void setMplanItemIds(List<Integer> mplanItemIds) {
        this.mplanItemIds = mplanItemIds;
    }
}
