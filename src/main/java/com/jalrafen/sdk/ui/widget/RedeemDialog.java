/*
 * Sets a title and body on BaseDialog and gives its inherited commit view a click handler. The
 * handler closes the dialog, then calls onConfirmClick when a listener was given.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.view.View;

/**
 * 兑换确认对话框：确认时回调 onConfirmClick
 */
public class RedeemDialog extends BaseDialog {

    public interface RedeemDialogButtonClickListener {
        void onConfirmClick();
    }

    public RedeemDialog(Context context, final RedeemDialogButtonClickListener listener, String title, String content) {
        super(context);
        setTitle(title);
        setContent(content);
        // setOnClickListener replaces any handler commit already had.
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirmClick();
                }
            }
        });
    }
}
