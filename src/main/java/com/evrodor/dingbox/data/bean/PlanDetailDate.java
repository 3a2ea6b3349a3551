/*
 * Read-only Gson bean pairing a plan date string with an integer status; with no setters, values
 * arrive only through deserialization.
 */
package com.evrodor.dingbox.data.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlanDetailDate implements Serializable {
    @SerializedName("medicationDate")
    private String medicationDate;

    @SerializedName("dateStatus")
    private int dateStatus;

    public int getDateStatus() {
        return dateStatus;
    }

    public String getMedicationDate() {
        return medicationDate;
    }
}
