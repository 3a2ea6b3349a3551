/*
 * Paging marker. isLast() is true for any non-zero isLast, and false when the key is absent.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PageNavi implements Serializable {

    @SerializedName("isLast")
    private int isLast;

    public boolean isLast() {
        return (isLast != 0);
    }
}
