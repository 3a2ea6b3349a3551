/*
 * Response payload wrapping a nested Plan, which holds start and end time strings and an int
 * update time. There is no @SerializedName, so Gson matches the JSON keys to these field names.
 */
package com.evrodor.dingbox.data.response;

import com.evrodor.dingbox.common.NotProguard;

import java.io.Serializable;

@NotProguard
public class ResSuccessUpdatePlan implements Serializable{

    public Plan mplan;

    public Plan getMplan() {
        return mplan;
    }

    @NotProguard
    public static class Plan{
        public String mplanEndTime;

        public String mplanStartTime;

        public int updateTime;


        public String getMplanStartTime() {
            return mplanStartTime;
        }

        public String getMplanEndTime() {
            return mplanEndTime;
        }

        public int getUpdateTime() {
            return updateTime;
        }
    }
}
