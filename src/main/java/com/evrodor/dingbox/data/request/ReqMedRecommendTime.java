/*
 * Sends plan items under mplanItems. @Expose only matters when Gson is built with
 * excludeFieldsWithoutExposeAnnotation; otherwise the field is written either way.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReqMedRecommendTime {

    @SerializedName("mplanItems")
    @Expose
    private List<MedPlan> mplanItems;

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }
}
