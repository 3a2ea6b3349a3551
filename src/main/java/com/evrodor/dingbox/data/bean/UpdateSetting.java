/*
 * Gson bean holding one integer, mboxUpdatedTime, read from a configuration update response.
 */
package com.evrodor.dingbox.data.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Description : 配置更新时间返回bean
 */
public class UpdateSetting {
    @SerializedName("mboxUpdatedTime")
    public int mboxUpdatedTime;

    public int getMboxUpdatedTime() {
        return mboxUpdatedTime;
    }
}
