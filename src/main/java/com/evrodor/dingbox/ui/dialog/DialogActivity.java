/*
 * Shows a medicine reminder as its own screen with one button. start puts a name and a time into
 * the Intent. onCreate reads both back, colors them inside a formatted message and closes the
 * screen when the button is tapped. If either value is missing or empty, the screen finishes
 * before any view is looked up.
 */
package com.evrodor.dingbox.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.evrodor.dingbox.R;

/**
 * 包    名：com.evrodor.dingbox.ui.dialog
 * 文件描述：显示确认吃药提示框。
 */

public class DialogActivity extends Activity{

    private TextView messageView;
    private TextView okButton;

    /**
     * The flag replaces all existing Intent flags. A caller starting from a non-Activity context
     * has to pass FLAG_ACTIVITY_NEW_TASK here itself.
     */
    public static void start(Context context, int flag, String name, String time) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(flag);
        intent.putExtra("med_name", name);
        intent.putExtra("med_time", time);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_activity_confirm_dialog);

        // Both values stay empty when an extra is absent, so the check below treats a missing
        // extra and an empty one the same way.
        String medName = "";
        String medTime = "";
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("med_name")) {
                medName = i.getStringExtra("med_name");
            }
            if (i.hasExtra("med_time")) {
                medTime = i.getStringExtra("med_time");
            }
        }

        // TextUtils.isEmpty covers both null and "", so an extra stored as null also closes the
        // screen.
        if (TextUtils.isEmpty(medName) || TextUtils.isEmpty(medTime)) {
            finish();
            return;
        }

        messageView = (TextView) findViewById(R.id.ding_alertdialog_layout_msg);
        okButton = (TextView) findViewById(R.id.ding_alertdialog_layout_okbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The string resource is filled with the time first and the name second. The spans below
        // assume the time starts at index 0 and the name starts four characters after the time
        // ends. For example, time "08:00" (length 5) and name "Aspirin" (length 7) color ranges
        // [0,5) and [9,16).
        SpannableString ss = new SpannableString(getString(R.string.ding_notification_content_text, medTime, medName));
        ForegroundColorSpan redSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.ding_retry));
        // Two separate span objects are needed because setting the same span object on a Spannable
        // again only moves its range.
        ForegroundColorSpan redSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.ding_retry));

        ss.setSpan(redSpan1, 0, medTime.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(redSpan2, medTime.length() + 4, medTime.length() + 4 + medName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        messageView.setText(ss);

        okButton.setText(R.string.ding_i_know);


    }

}
