/*
 * Gson request body that carries only a medicine name, under the JSON key medicineName.
 */
package com.evrodor.dingbox.data.request;

import com.google.gson.annotations.SerializedName;

public class ReqAddMedicine {
    @SerializedName("medicineName")
    private String medicineName;

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }
}
