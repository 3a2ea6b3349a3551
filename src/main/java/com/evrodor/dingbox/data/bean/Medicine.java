/*
 * Medicine bean whose fields Gson maps by name; MedPlan holds one in its medicine field.
 * MedPlan.getMedicineId reads the id from it and falls back on MedPlan's own cached id when no
 * Medicine is set.
 */
package com.evrodor.dingbox.data.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Medicine implements Serializable, Cloneable {

  @SerializedName("medicineId") private int medicineId;

  @SerializedName("medicineName") private String medicineName;

  @SerializedName("sourceType") private int sourceType;

  @SerializedName("prescType") private int prescType;

  public int getMedicineId() {
    return medicineId;
  }

  public void setMedicineId(int medicineId) {
    this.medicineId = medicineId;
  }

  public String getMedicineName() {
    return medicineName;
  }

  public void setMedicineName(String medicineName) {
    this.medicineName = medicineName;
  }

  public int getSourceType() {
    return sourceType;
  }

  public void setSourceType(int sourceType) {
    this.sourceType = sourceType;
  }

  public int getPrescType() {
    return prescType;
  }

  public void setPrescType(int prescType) {
    this.prescType = prescType;
  }

  @Override public String toString() {
    return "Medicine{" +
        "medicineId=" + medicineId +
        ", medicineName='" + medicineName + '\'' +
        ", sourceType=" + sourceType +
        ", prescType=" + prescType +
        '}';
  }

  /**
   * These checks only compare the raw prescType and sourceType codes with 2. MedPlan returns false
   * for both when it has no Medicine.
   */
  public boolean isPrescTypeTwo() {
    return prescType == 2;
  }

  public boolean isSourceTypeTwo() {
    return sourceType == 2;
  }
}
