/*
 * Shows a non-cancelable message dialog with a caller-given title and content inside the
 * BaseCloseDialog frame, dismissed by its done button or the inherited close button, and shakes
 * the whole frame with the jitter animation on every show.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;

public class AlarmDialogJitter extends BaseCloseDialog implements View.OnClickListener {

    ImageView xlj_dialog_jitter__logo;

    TextView xlj_dialog_jitter__title;

    TextView xlj_dialog_jitter__content;

    TextView xlj_dialog_jitter__done;

    public AlarmDialogJitter(Context context, String title, String content) {
        super(context);
        // Inflates into the frame's container first, so the four lookups that follow can find
        // their ids.
        addContainView(R.layout.xlj_dialog_jitter);
        xlj_dialog_jitter__logo = (ImageView) mBaseWindow.findViewById(R.id.xlj_dialog_jitter__logo);
        xlj_dialog_jitter__title = (TextView) mBaseWindow.findViewById(R.id.xlj_dialog_jitter__title);
        xlj_dialog_jitter__content = (TextView) mBaseWindow.findViewById(R.id.xlj_dialog_jitter__content);
        xlj_dialog_jitter__done = (TextView) mBaseWindow.findViewById(R.id.xlj_dialog_jitter__done);
        xlj_dialog_jitter__done.setOnClickListener(this);
        setCancelable(false);
        xlj_dialog_jitter__title.setText(title);
        xlj_dialog_jitter__content.setText(content);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.xlj_dialog_jitter__done) {
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // Starts after super.show() and on each call, so the frame, close button included, shakes
        // every time the dialog appears.
        mBaseWindow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.xlj_jitter));
    }

}
