package com.jalrafen.sdk.ui.feature.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalrafen.sdk.core.app.BaseApplication;

/**
 * Old and new password; the change is sent to the server (command 4).
 */
public class ChangePasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText oldPassword = new EditText(this);
        final EditText newPassword = new EditText(this);
        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button commit = new Button(this);
        commit.setText(android.R.string.ok);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.mQQCore.mBusinessManager.changeUserPassword(
                        oldPassword.getText().toString(), newPassword.getText().toString());
                finish();
            }
        });
        root.addView(oldPassword);
        root.addView(newPassword);
        root.addView(commit);
        setContentView(root);
    }
}
