/*
 * Gson request body that pairs a box hwid with a list of medicine records to add.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@NotProguard
public class ReqAddMedRecord {
    @SerializedName("hwid")
    private String hwid;
    @SerializedName("mrecords")
    private List<MedRecord> mrecords;

    public void setHwid(String hwid) {
        // Strips every colon, so AA:BB:CC is sent as AABBCC. The hwid must not be null, because
        // replace is called on it.
        this.hwid = hwid.replace(":", "");
    }

    public void setMrecords(List<MedRecord> mrecords) {
        this.mrecords = mrecords;
    }
}
