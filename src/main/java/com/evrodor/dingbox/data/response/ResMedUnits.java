/*
 * Response payload holding a list of unit name strings from medicineUnit. The list is null if the
 * key is absent.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResMedUnits implements Serializable {

    @SerializedName("medicineUnit")
    List<String> medicineUnit;

    public List<String> getMedicineUnit() {
        return medicineUnit;
    }
}
