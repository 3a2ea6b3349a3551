/*
 * Response payload for one family application: its type, its id, the sender and receiver names,
 * and an int result.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

public class ResFamilyRequest {

    @SerializedName("applyType")
    public int applyType;
    @SerializedName("familyApplyId")
    public int familyApplyId;

    @SerializedName("senderName")
    public String senderName;

    @SerializedName("receiverName")
    public String receiverName;

    @SerializedName("processResult")
    public int processResult;

    public String getSenderName(){
        return senderName;
    }

    public String getReceiverName(){
        return receiverName;
    }

    /**
     * Tests exact values: applyType 1 here and processResult 3 below. Every other value gives
     * false.
     */
    public boolean isApplyTypeOne(){
        return applyType == 1;
    }

    public boolean isProcessResultThree(){
        return processResult == 3;
    }
}
