/*
 * Single process-wide entry point that keeps the app secret, tracks the current user id in
 * LocalConfig and opens BoxRemindJumpActivity. The first getInstance call builds the instance with
 * the application context and initialises DingApplication and SharedPref. Later calls return the
 * same instance, whatever context is passed. init checks the secret with PermissionUtil before
 * storing it for getSecret. clearTask sets a flag that startDingBox passes to the launched
 * activity.
 */
package com.evrodor.dingbox;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.PermissionUtil;
import com.evrodor.dingbox.common.sharepref.SharedPref;
import com.evrodor.dingbox.ui.BoxRemindJumpActivity;

public class DingManager {
    private String mUserId;
    private Context ctx;
    private String mSecret;
    private boolean isClearTask = false;
    private DingManager(Context ctx){
        this.ctx = ctx;
        DingApplication.init(ctx);
    }
    private static DingManager instance;

    public static DingManager getInstance(Context ctx){
        if(null == instance){
            instance = new DingManager(ctx.getApplicationContext());
            SharedPref.init(ctx.getApplicationContext());
        }
        return instance;
    }
    public void init(String secret){
        PermissionUtil.enforceAppKey(ctx,secret);
        mSecret = secret;
    }
    public String getSecret(){
        return mSecret;
    }
    public void clearTask(boolean clearTask){
        isClearTask = clearTask;
    }
    /**
     * 跳转盯盒页面
     * @param userId 用户id
     */
    public void startDingBox(String userId){
        this.mUserId = userId;
        String savedUserId = LocalConfig.getStringPref("localconfig_user_id");
        // With no saved id, the new id is simply stored and any stored user token is kept.
        if (TextUtils.isEmpty(savedUserId)){
            LocalConfig.putStringPref("localconfig_user_id",mUserId);
        }else{
            // A different user id empties the stored user token before the new id is saved, so one
            // user's token is never paired with another user's id. The same id keeps its token.
            if (!mUserId.equals(savedUserId)){
                LocalConfig.putStringPref("localconfig_token_user","");
                LocalConfig.putStringPref("localconfig_user_id",mUserId);
            }
        }
        BoxRemindJumpActivity.launch(ctx,Intent.FLAG_ACTIVITY_NEW_TASK, isClearTask);
    }
    /**
     * Empties both keys, so the next startDingBox treats its user id as the first one seen.
     */
    public void logOut(){
        LocalConfig.putStringPref("localconfig_user_id","");
        LocalConfig.putStringPref("localconfig_token_user","");
    }
    public String getUserId(){
        return mUserId;
    }
}
