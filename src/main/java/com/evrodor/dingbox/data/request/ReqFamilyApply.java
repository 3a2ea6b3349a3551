/*
 * Request body that answers a family application by its id. Both builders set the action and
 * return this, so calls can be chained.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqFamilyApply {

    @SerializedName("familyApplyId")
    public int familyApplyId;

    @SerializedName("action")
    public int action;

    public ReqFamilyApply rejectApply(int familyApplyId) {
        this.familyApplyId = familyApplyId;
        // Action 2 rejects the application; acceptApply uses 1 instead.
        this.action = 2;
        return this;
    }

    public ReqFamilyApply acceptApply(int familyApplyId) {
        this.familyApplyId = familyApplyId;
        this.action = 1;
        return this;
    }
}
