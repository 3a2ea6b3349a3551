/*
 * Response payload with a box token and an int bind time. Both fields are read-only after parsing.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.common.NotProguard;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@NotProguard
public class ResBoxToken implements Serializable {


    @SerializedName("mboxToken")
    private String mboxToken;
    @SerializedName("bindTime")
    private int bindTime;

    public int getBindTime() {
        return bindTime;
    }

    public String getMboxToken() {
        return mboxToken;
    }

    @Override
    public String toString() {
        // Prints both fields, so logging this output also writes the token.
        return "ResBoxToken{" +
                "mboxToken='" + mboxToken + '\'' +
                ", bindTime=" + bindTime +
                '}';
    }
}
