/*
 * A page of medicine entries plus a PageNavi. pageNavi is null when its key is absent, and then
 * getPageNavi().isLast() throws NullPointerException.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResSearchHistory implements Serializable {

    @SerializedName("medicines")
    List<ResMedicineInfo> medicines;

    @SerializedName("pageNavi")
    PageNavi pageNavi;

    public List<ResMedicineInfo> getMedicines() {
        return medicines;
    }

    public PageNavi getPageNavi() {
        return pageNavi;
    }
}
