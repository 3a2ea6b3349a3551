/*
 * Request for the verification code flow. sendCode and verifyCode fill in the fields and return
 * the same object, so calls can be chained.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReqAuthCode implements Serializable {

    @SerializedName("mobileNum")
    public String mobileNum;

    @SerializedName("action")
    public int action;

    @SerializedName("authCode")
    public String authCode;

    public ReqAuthCode sendCode(String number) {
        // Action 1 asks for a code. authCode is left unchanged, which is null on a fresh object.
        this.action = 1;
        this.mobileNum = number;
        return this;
    }

    public ReqAuthCode verifyCode(String number, String code) {
        // Action 2 submits the number together with the code.
        this.action = 2;
        this.mobileNum = number;
        this.authCode = code;
        return this;
    }
}
