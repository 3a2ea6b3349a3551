/*
 * Response payload with two lists: plan items read from mplanItems and records read from mrecords.
 * Either getter returns null when its key is missing.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResAddPlan implements Serializable{

    @SerializedName("mplanItems")
    private List<MedPlan> mplanItems;

    @SerializedName("mrecords")
    private List<MedRecord> mrecords;

    public List<MedPlan> getMplanItems() {
        return mplanItems;
    }

    public List<MedRecord> getMrecords() {
        return mrecords;
    }

    /**
     * Empty nested class with no members.
     */
    public static class Plan {
    }
}
