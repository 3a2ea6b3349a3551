/*
 * Gson request body for adding a plan. It holds the box hwid, its plan items and a start time
 * string, which is sent exactly as given.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@NotProguard
public class ReqAddPlan {
    @SerializedName("hwid")
    private String hwid;
    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;
    @SerializedName("startTime")
    private
    String startTime;

    public void setHwid(String hwid) {
        // Removes the colons, so AA:BB becomes AABB. A null hwid throws NullPointerException.
        this.hwid = hwid.replace(":", "");
    }

    public void setMplanItems(List<MedPlan> mplanItems) {
        this.mplanItems = mplanItems;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
