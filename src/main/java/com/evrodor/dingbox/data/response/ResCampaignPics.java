/*
 * Response payload with two lists of image URL strings: one for the unbound case and one for the
 * no-plan case. Each list is null when its key is absent.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResCampaignPics implements Serializable {

    @SerializedName("unboundImgUrl")
    private List<String> unboundImgUrl;

    @SerializedName("noMplanImgUrl")
    private List<String> noMplanImgUrl;

    public List<String> getUnboundImgUrl() {
        return unboundImgUrl;
    }

    public List<String> getNoMplanImgUrl() {
        return noMplanImgUrl;
    }

    @Override
    public String toString() {
        // Relies on List.toString, so a list prints as [a, b] and a missing list prints as null.
        return "ResCampaignPics{" +
                "unboundImgUrl=" + unboundImgUrl +
                ", noMplanImgUrl=" + noMplanImgUrl +
                '}';
    }
}
