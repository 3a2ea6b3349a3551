/*
 * Request body holding a mobile number. The no-argument constructor leaves it null so it can be
 * set later.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqFamilyAdd {

    @SerializedName("mobileNum")
    public String mobileNum;

    public ReqFamilyAdd() {
    }

    public ReqFamilyAdd(String mobileNum) {
        this.mobileNum = mobileNum;
    }
}
