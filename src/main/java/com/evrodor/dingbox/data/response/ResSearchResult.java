/*
 * Same shape as ResSearchHistory: medicines under medicines and paging under pageNavi. Either one
 * is null when its key is missing.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResSearchResult implements Serializable {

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
