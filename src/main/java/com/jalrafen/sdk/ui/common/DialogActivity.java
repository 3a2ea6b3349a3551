/*
 * Activity that shows a message with a commit button and an optional cancel button, all set from
 * intent extras, and reports which button was pressed through setResult. onCreate reads the
 * extras, then initView binds the views and hides cancel, then initData fills in text and reveals
 * views as needed. Last, outside-touch dismissal follows the cancel flag.
 */
package com.jalrafen.sdk.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.IntentUtils;

public class DialogActivity extends Activity implements View.OnClickListener {
    private String title;
    private String content;
    /**
     * Default "cancelable" lets back and outside touch close the dialog. Any other value in
     * dialog_cancel_flag blocks both.
     */
    private String cancelable = "cancelable";
    private String type;
    private String commit;
    private String cancle;
    private TextView mTitle, mContent, mCommit, mCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Without extras, every field but cancelable stays null. TextUtils.isEmpty treats null as
        // empty, so the title and content are hidden.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            title = IntentUtils.getString(bundle, "dialog_title", "");
            content = IntentUtils.getString(bundle, "dialog_content", "");
            cancelable = IntentUtils.getString(bundle, "dialog_cancel_flag", "cancelable");
            type = IntentUtils.getString(bundle, "dialog_type", "");
            commit = IntentUtils.getString(bundle, "dialog_commit", "");
            cancle = IntentUtils.getString(bundle, "dialog_cancle", "");
        }

        // initView must run before initData, which writes into the views it binds.
        initView();
        initData();
        setFinishOnTouchOutside(cancelable.equals("cancelable"));
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mCommit = (TextView) findViewById(R.id.commit);
        mCancel = (TextView) findViewById(R.id.cancel);
        mCommit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mCancel.setVisibility(View.GONE);

    }

    private void initData() {
        mTitle.setText(title);
        mContent.setText(content);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);

        // An empty commit label keeps the text from the layout.
        if (!TextUtils.isEmpty(commit)) {
            mCommit.setText(commit);
        }
        // The cancel button appears only when a label is supplied.
        if (!TextUtils.isEmpty(cancle)) {
            mCancel.setText(cancle);
            mCancel.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When not cancelable, back is ignored and only the buttons close the dialog.
        if (cancelable.equals("cancelable")) {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        // Both buttons return RESULT_OK, and the caller tells them apart by the dialog_button
        // extra. Closing by back or outside touch sets no result, so the caller gets the default
        // RESULT_CANCELED.
        if (id == R.id.commit) {
            intent.putExtra("dialog_button", "dialog_commit");
            setResult(RESULT_OK, intent);
            this.finish();
        } else if (id == R.id.cancel) {
            intent.putExtra("dialog_button", "dialog_cancle");
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
