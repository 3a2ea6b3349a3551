/*
 * Builds its layout in code: a vertical list of label and value pairs, filled once in onCreate
 * from the account manager's user info. The values are not refreshed while the screen stays open.
 */
package com.jalrafen.sdk.ui.feature.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;

/**
 * The logged-in user's account: nickname, email and phone.
 */
public class AccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        UserInfoEntity user = BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo();
        // Values and labels are paired by index, so both arrays must keep the same order and
        // length.
        String[] lines = {user.nick_name, user.email, user.tel};
        String[] labels = {"昵称", "邮箱", "手机号"};
        for (int i = 0; i < lines.length; i++) {
            TextView label = new TextView(this);
            label.setText(labels[i]);
            root.addView(label);
            TextView text = new TextView(this);
            // A missing value shows as an empty line rather than the text "null".
            text.setText(lines[i] == null ? "" : lines[i]);
            root.addView(text);
        }
        setContentView(root);
    }
}
