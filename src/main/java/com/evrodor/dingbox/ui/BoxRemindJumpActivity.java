/*
 * Relays to BoxHomeActivity: launch() records whether the task should be cleared and starts this
 * activity. The activity finishes at once when no user is stored; otherwise it connects the box
 * through BoxManager and, once binding succeeds, starts BoxHomeActivity and finishes.
 */
package com.evrodor.dingbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.common.LocalConfig;

/**
 * 跳转至BoxHomeActivity的中转页面
 */

public class BoxRemindJumpActivity extends Activity {

    /**
     * Static so the choice made in launch() is still readable inside the bind callback; each
     * launch overwrites it.
     */
    private static boolean isClearTask = false;

    public static void launch(Context context, int flag, boolean clearTask) {
        Intent intent = new Intent(context, BoxRemindJumpActivity.class);
        // Set before startActivity so the value is in place before onCreate and the bind callback
        // read it.
        isClearTask = clearTask;
        intent.setFlags(flag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userID = LocalConfig.getStringPref("localconfig_user_id");
        if (TextUtils.isEmpty(userID)) {
            finish();
            return;
        } else {
            BoxManager.getInstance(this).connect(new BoxManager.LauchSDKListener() {
                @Override
                public void onBindStart() {

                }

                @Override
                public void onBindSuccess() {
                    Log.e("BoxRemindJumpActivity", "isClearTask = " + isClearTask);
                    // Clearing the task leaves BoxHomeActivity as the only activity; without it
                    // the home screen is stacked on the existing task.
                    if (isClearTask) {
                        BoxHomeActivity.startActivityWithFlags(BoxRemindJumpActivity.this,
                                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        BoxHomeActivity.startActivityWithFlags(BoxRemindJumpActivity.this, Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    finish();
                }
            });
        }
    }

}
