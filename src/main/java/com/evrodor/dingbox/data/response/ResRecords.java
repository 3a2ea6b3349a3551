/*
 * Response payload with medicine records and an int mrecordUpdatedTime, the same key ResBindBox
 * reads. The list is null when mrecords is absent.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.data.bean.MedRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResRecords implements Serializable {

    @SerializedName("mrecords")
    private List<MedRecord> mrecords;

    @SerializedName("mrecordUpdatedTime")
    private int mrecordUpdatedTime;

    public int getMrecordUpdatedTime() {
        return mrecordUpdatedTime;
    }

    public List<MedRecord> getMrecords() {
        return mrecords;
    }
}
