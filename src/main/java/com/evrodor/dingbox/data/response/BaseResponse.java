/*
 * Generic response envelope: an int code, plus a payload of type T parsed from the data key.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("data")
    @Expose
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    //用来判断是否成功
    public boolean isSuccess() {
        // Only code 0 counts as success. A response with no code key also parses as 0.
        return code == 0;
    }
}
