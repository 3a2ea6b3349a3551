/*
 * Response payload holding a single token string, read from the token key.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResUserToken implements Serializable {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
