/*
 * One medicine entry: a name, an id, an int source type and a nested ResMedConfigInfo. The nested
 * object is null when mwMedicineInfo is absent, so check it before use.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResMedicineInfo implements Serializable{

    @SerializedName("medicineName")
    private String medicineName;

    @SerializedName("medicineId")
    private int medicineId;

    @SerializedName("sourceType")
    private int sourceType;//药品库类型

    @SerializedName("mwMedicineInfo")
    private ResMedConfigInfo mwMedicineInfo;//药品信息

    public int getMedicineId() {
        return medicineId;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public int getSourceType() {
        return sourceType;
    }

    public ResMedConfigInfo getMwMedicineInfo() {
        return mwMedicineInfo;
    }

    public boolean isSourceTypeOne() {
        // Only sourceType 1 returns true. The 0 left by a missing key does not.
        return (getSourceType() == 1);
    }
}
