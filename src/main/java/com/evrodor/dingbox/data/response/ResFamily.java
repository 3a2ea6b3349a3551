/*
 * Response payload for one family member: a user id, a profile name, and three int fields that the
 * is-methods turn into booleans.
 */
package com.evrodor.dingbox.data.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResFamily implements Serializable {

    @SerializedName("hasNotification")
    public int hasNotification; // 家人是否有开启推送开关 1为开启

    @SerializedName("memberUserId")
    public int memberUserId;

    @SerializedName("profileName")
    public String profileName;

    @SerializedName("hasMrecord")
    public int hasMrecord; // 是否存在用药记录，1为存在

    @SerializedName("lastMedicationStatus")
    public int lastMedicationStatus; // 最近一次用药状态

    public int getMemberUserId() {
        return memberUserId;
    }

    public String getProfileName() {
        return profileName;
    }

    public boolean isNotificationEnabled(){
        // Only exactly 1 counts as enabled; 0, 2 or any other value gives false.
        return hasNotification == 1;
    }

    public boolean isMrecordPresent() {
        return hasMrecord == 1;
    }

    /**
     * Each isMedicationStatus method tests lastMedicationStatus against one value from 0 to 5. A
     * value outside that range, such as 6, makes all six return false. An absent key gives 0, so
     * isMedicationStatusZero is then true.
     */
    public boolean isMedicationStatusZero(){
        return lastMedicationStatus == 0;
    }

    public boolean isMedicationStatusOne(){
        return lastMedicationStatus == 1;
    }

    public boolean isMedicationStatusTwo(){
        return lastMedicationStatus == 2;
    }

    public boolean isMedicationStatusThree(){
        return lastMedicationStatus == 3;
    }

    public boolean isMedicationStatusFour(){
        return lastMedicationStatus == 4;
    }

    public boolean isMedicationStatusFive(){
        return lastMedicationStatus == 5;
    }
}
