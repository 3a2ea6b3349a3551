/*
 * Holds a user's profile and stores it as Gson JSON in SharedPref under "personInfo" plus the
 * current user id, so each user id keeps its own profile. loadPersonInfo and savePersonInfo both
 * read that id at call time, so a saved profile loads back only while the same user is current.
 * String fields start as empty strings, so a new instance works with TextUtils.isEmpty and
 * getRegion.
 */
package com.evrodor.dingbox.data.bean;

import android.text.TextUtils;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Description : user info
 */
public class PersonInfo implements Serializable{
    @SerializedName("sex")
    private int sex;
    @SerializedName("profileName")
    private String profileName="";
    @SerializedName("province")
    private String province="";
    @SerializedName("city")
    private String city="";
    @SerializedName("birthday")
    private String birthday="";
    @SerializedName("mobileNum")
    private String mobileNum="";

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    /**
     * Equal province and city collapse to one name, so "Shanghai"/"Shanghai" gives "Shanghai".
     * Otherwise the two are joined with three spaces: "A"/"B" gives "A   B", and two empty strings
     * give "".
     */
    public String getRegion() {
        return province.equals(city) ? city : (province + "   " + city);
    }

    public static PersonInfo createEmpty() {
        return new PersonInfo();
    }

    /**
     * A missing or empty stored value yields a fresh empty instance instead of null. Malformed
     * JSON is not caught here, so a Gson parse exception reaches the caller.
     */
    public static PersonInfo loadPersonInfo() {
        PersonInfo personInfo = null;
        Gson gson = new Gson();
        String json = SharedPref.getString("personInfo" + getCurrentUserId());
        if (!TextUtils.isEmpty(json)) {
            personInfo = gson.fromJson(json, PersonInfo.class);
        } else {
            personInfo = createEmpty();
        }
        return personInfo;
    }

    public static String getCurrentUserId() {
        return DingManager.getInstance(DingApplication.getContext()).getUserId();
    }

    // returns true while one of the required fields is still empty
    public boolean isInfoComplete(){
        // Only these four strings are checked; sex and mobileNum never change the result.
        if(TextUtils.isEmpty(profileName)||TextUtils.isEmpty(province)||TextUtils.isEmpty(city)||TextUtils.isEmpty(birthday)){
            return true;
        }
        return false;
    }

    /**
     * A null argument writes nothing. Otherwise the whole object, sex and mobileNum included,
     * replaces the JSON stored for whichever user id is current now.
     */
    public static void savePersonInfo(PersonInfo personInfo) {
        if (personInfo != null) {
            Gson gson = new Gson();
            SharedPref.putString("personInfo" + getCurrentUserId(), gson.toJson(personInfo));
        }
    }

    @Override
    public String toString() {
        return "profileName:" + profileName
                + "  sex:" + sex
                + " province:" + province
                + " city:" + city
                + " birthday:" + birthday
                + " mobileNum:" + mobileNum;
    }
}
