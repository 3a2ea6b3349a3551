/*
 * Code-built form with two password fields, a commit button and a hidden error line. The observer
 * is registered in onCreate and removed in onDestroy; in between it receives every UI message but
 * acts only on the password-change reply. Commit sends both texts unchanged through the business
 * manager, and the result arrives later through the observer, which moves to the UI thread before
 * it touches any view.
 */
package com.jalrafen.sdk.ui.feature.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;

/**
 * Old and new password; the change is sent to the server (command 4). The screen closes when the
 * server accepts it, and shows the server's reason when it does not.
 */
public class ChangePasswordActivity extends Activity {

    private TextView mError;

    /**
     * This anonymous subclass holds a reference to the activity, so leaving it registered after
     * onDestroy would keep the finished screen reachable.
     */
    private CommonsObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            // The base class handles the message before the command filter runs.
            super.onUpdate(code, msg);
            // Replies to other commands are ignored.
            if (msg.mCmdCode != JalrafenMessageCommon.Command.TN_CMD_CHG_PSW) {
                return;
            }
            // The update can arrive off the main thread, so views are changed only inside
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 0 closes the screen; any other code is turned into readable text by
                    // RetCodes.
                    if (msg.code == 0) {
                        finish();
                    } else {
                        mError.setText(RetCodes.getRetString(msg.code));
                        mError.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before any commit is possible means no reply can be missed; it pairs with
        // unRegisterObserver in onDestroy.
        BaseApplication.app.registerObserver(mSUIObserver);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText oldPassword = new EditText(this);
        final EditText newPassword = new EditText(this);
        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        oldPassword.setHint("原密码");
        newPassword.setHint("新密码");
        Button commit = new Button(this);
        commit.setText(android.R.string.ok);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous error before each attempt; the inputs are not checked for
                // emptiness or matching here.
                mError.setVisibility(View.GONE);
                BaseApplication.mQQCore.mBusinessManager.changeUserPassword(
                        oldPassword.getText().toString(), newPassword.getText().toString());
            }
        });
        // Created after the listener but before setContentView, so it exists before any click can
        // run.
        mError = new TextView(this);
        mError.setVisibility(View.GONE);
        root.addView(oldPassword);
        root.addView(newPassword);
        root.addView(commit);
        root.addView(mError);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no reply reaches the activity after it is
        // destroyed.
        BaseApplication.app.unRegisterObserver(mSUIObserver);
        super.onDestroy();
    }
}
