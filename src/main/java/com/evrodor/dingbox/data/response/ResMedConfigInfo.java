/*
 * Nested medicine details: a vendor name and an int prescription type, read from venderName and
 * prescType.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResMedConfigInfo implements Serializable {

    @SerializedName("venderName")
    private String venderName;

    @SerializedName("prescType")
    private int prescType; //处方类型

    public String getVenderName() {
        return venderName;
    }

    public int getPrescType() {
        return prescType;
    }

    public boolean isPrescTypeTwo(){
        // True only when prescType is 2. An absent key gives 0, which is false.
        return (getPrescType() == 2);
    }
}
