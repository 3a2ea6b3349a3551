/*
 * Response payload holding a medicine id, which is 0 if the key is absent.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResAddMedicine implements Serializable {

    @SerializedName("medicineId")
    private int medicineId;

    public int getMedicineId() {
        return medicineId;
    }
}
