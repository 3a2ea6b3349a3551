/*
 * Shows a fixed result page (icon, title and message) after a password change, a feedback
 * submission or a password recovery, chosen by the "result" string extra. getIntentBundle stores
 * that key and initData maps it to resources. Success keys show a tick with a specific message,
 * while failure keys show an exclamation with the shared timeout message. The left toolbar button
 * closes the page.
 */
package com.jalrafen.sdk.ui.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.ui.base.BaseActivity;

public class SuccessActivity extends BaseActivity {

    private ImageView image;
    private TextView text;
    /**
     * Key from the "result" extra; a value other than the six constants compared in initData
     * leaves the layout's default image and text unchanged.
     */
    private String type;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_success);
    }

    @Override
    protected boolean getIntentBundle() {
        if (getIntent() != null) {
            type = getIntent().getExtras().getString("result");
        }
        return true;
    }

    @Override
    protected void setToolbarView() {

    }

    @Override
    protected void initView() {
        image = (ImageView) findViewById(R.id.image);
        text = (TextView) findViewById(R.id.text);
    }

    @Override
    protected void initData() {
            // Each key sets all three of image, title and message, so the page never mixes one
            // outcome's icon with another's text.
            if (type.equals(Constants.CHANGE_PASSWORD_SUCCESS)) {
                image.setImageResource(R.drawable.alert_tick);
                mtitleCenter.setText(getString(R.string.change_password));
                text.setText(getString(R.string.change_password_success));
            } else if (type.equals(Constants.CHANGE_PASSWORD_FAIL)) {
                image.setImageResource(R.drawable.alert_exclamation);
                mtitleCenter.setText(getString(R.string.change_password));
                text.setText(getString(R.string.common_timeout));
            } else if (type.equals(Constants.FEEDBACK_SUCCESS)) {
                image.setImageResource(R.drawable.alert_tick);
                mtitleCenter.setText(getString(R.string.feedback));
                text.setText(getString(R.string.feedback_success));
            } else if (type.equals(Constants.FEEDBACK_FAIL)) {
                image.setImageResource(R.drawable.alert_exclamation);
                mtitleCenter.setText(getString(R.string.feedback));
                text.setText(getString(R.string.common_timeout));
            } else if (type.equals(Constants.FIND_PASSWORD_SUCCESS)) {
                image.setImageResource(R.drawable.alert_tick);
                mtitleCenter.setText(getString(R.string.find_password));
                text.setText(getString(R.string.find_password_success));
            }  else if (type.equals(Constants.FIND_PASSWORD_FAIL)) {
                image.setImageResource(R.drawable.alert_exclamation);
                mtitleCenter.setText(getString(R.string.find_password));
                text.setText(getString(R.string.common_timeout));
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onLeftButtonClicked() {
        // Closes only this page and returns no result to the caller.
        finish();
    }

    @Override
    protected void onRightBtnClicked() {
        super.onRightBtnClicked();
    }

    @Override
    public void onDebounceClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}
