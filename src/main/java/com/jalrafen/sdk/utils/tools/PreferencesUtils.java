/*
 * Wraps SharedPreferences with typed reads and writes in which every call names the preferences
 * file as well as the key. Account-scoped settings use the logged-in uid, turned into a string, as
 * the file name, so each account keeps its own file and a different logged-in account reads
 * different values. Device-wide values such as the push token live in the file named by DEVICE,
 * and download markers live in RECORD_DOWNLOAD keyed by device id. Writes go through apply, so the
 * in-memory value changes immediately and the disk write happens in the background.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.msgobserver.business.helper.CouponEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtils {

	/**
	 * File name for per-device download markers; the device id is the key inside it.
	 */
	public static final String RECORD_DOWNLOAD = "record_download";

    /**
     * File name for values shared by every account on this device.
     */
    public static final String DEVICE = "device";
    public static final String HW_TOKEN = "huawei_token";

    public static String FEEDBACK_NEW_REPLY = "feedback_new_reply";
    public static final String COUPON_ENTRY = "coupon_entry";
    public static final String ADD_SUPERVISE_ALARM = "add_supervise_alarm";

    public static final String SMART_MODE = "smart_mode";
    public static final String CLICK_SPECIAL = "click_special";
    public static final String ACCOUNT_IDENTITY = "account_identity";

    public static Context getContext(){
        return BaseApplication.getContext();
    }

    public static SharedPreferences getSharedPreferences(String  fileName){
        // MODE_PRIVATE keeps the file readable only by this app.
        return getContext().getSharedPreferences(fileName,Context.MODE_PRIVATE);
    }

    public static void setPreferenceFileKayValueInt(String fileName,String  key,int value){
        SharedPreferences.Editor editor = getSharedPreferences(fileName).edit();
        editor.putInt(key,value);
        editor.apply();
    }

    public static int getPreferenceFileKayValueInt(String fileName,String   key,int defValue){
        SharedPreferences sp = getSharedPreferences(fileName);
        // Returns defValue when the key is absent.
        return sp.getInt(key,defValue);
    }

    public static void setPreferenceFileKayValueString(String fileName,String  key,String  value){
        SharedPreferences.Editor editor = getSharedPreferences(fileName).edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static String  getPreferenceFileKayValueString(String fileName,String   key){
        SharedPreferences sp = getSharedPreferences(fileName);
        // An absent key reads as the empty string, so callers cannot tell an unset value from one
        // stored as empty.
        return sp.getString(key,"");
    }

    public static void setPreferenceFileKayValueBoolean(String  fileName,String   key,boolean value){
        SharedPreferences.Editor editor = getSharedPreferences(fileName).edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public static boolean getPreferenceFileKayValueBoolean(String fileName,String  key){
        SharedPreferences sp = getSharedPreferences(fileName);
        // An absent key reads as false.
        return sp.getBoolean(key,false);
    }

    /**
     * Returns the stored flag for this device id; a device that was never recorded reads as false.
     */
    public static boolean isFirstDownloadRecord(String deviceID) {
        return PreferencesUtils.getPreferenceFileKayValueBoolean(PreferencesUtils.RECORD_DOWNLOAD, deviceID);
    }

    public static void setHasDownloadRecord(String deviceID,boolean hasLoad) {
        PreferencesUtils.setPreferenceFileKayValueBoolean(PreferencesUtils.RECORD_DOWNLOAD,deviceID,hasLoad);
    }

    public static void saveFeedbackNewReply(boolean flag) {
        // The uid is joined with the empty string to form the file name, so this flag is kept
        // separately for each account.
        setPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",FEEDBACK_NEW_REPLY ,flag);
    }

    public static boolean isFeedbackNewReply() {
        return getPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",FEEDBACK_NEW_REPLY );
    }


    public static void saveCouponEntry(String text) {
        setPreferenceFileKayValueString(BaseApplication.mQQCore.mAccountManager.getUid()+"",COUPON_ENTRY ,text);
    }

    /**
     * Returns null when nothing is stored, and a CouponEntry parsed from the stored JSON
     * otherwise. When the text is not valid JSON it returns a default-constructed CouponEntry, so
     * callers must handle null but never see the parse exception.
     */
    public static CouponEntry getCouponEntry() {
       String text = getPreferenceFileKayValueString(BaseApplication.mQQCore.mAccountManager.getUid()+"",COUPON_ENTRY);
        CouponEntry couponEntry;
        if(TextUtils.isEmpty(text)){
            couponEntry = null;
        }else {
            try {
                couponEntry = new CouponEntry(new JSONObject(text));
            } catch (JSONException e) {
                e.printStackTrace();
                couponEntry = new CouponEntry();
            }
        }
        return couponEntry;
    }

    public static boolean isFirstAddSuperviseAlarm() {
        return getPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",ADD_SUPERVISE_ALARM );
    }
    public static void saveFirstAddSuperviseAlarm(boolean flag) {
        setPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",ADD_SUPERVISE_ALARM ,flag);
    }

    public static boolean isFirstSmartModeShow() {
        return getPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",SMART_MODE );
    }

    public static void saveFirstSmartModeShow(boolean flag) {
        setPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",SMART_MODE ,flag);
    }

    public static void saveHasClickSpecial(boolean flag) {
        setPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",CLICK_SPECIAL ,flag);
    }

    public static boolean getHasClickSpecial() {
        return getPreferenceFileKayValueBoolean(BaseApplication.mQQCore.mAccountManager.getUid()+"",CLICK_SPECIAL );
    }

    /**
     * Read from the device-wide file, so the token is the same whichever account is logged in. An
     * unset token reads as the empty string.
     */
    public static String getHWToken() {
        return getPreferenceFileKayValueString(DEVICE,HW_TOKEN);
    }

    public static void saveHWToken(String token) {
        setPreferenceFileKayValueString(DEVICE,HW_TOKEN,token);
    }

    public static void saveAccountIdentity(int identity) {
        setPreferenceFileKayValueInt(BaseApplication.mQQCore.mAccountManager.getUid()+"",ACCOUNT_IDENTITY,identity);
    }
    public static int getAccountIdentity() {
       // An account with no stored identity reads as 1.
       return getPreferenceFileKayValueInt(BaseApplication.mQQCore.mAccountManager.getUid()+"",ACCOUNT_IDENTITY,1);
    }
}
