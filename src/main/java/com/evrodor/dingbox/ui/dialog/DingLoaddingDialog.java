/*
 * A loading indicator that takes no arguments and binds no views, so its layout alone supplies the
 * content. onCreateDialog swallows the back key and turns off cancel-on-outside-touch, so the user
 * cannot close it either way. onStart removes the dim behind the window.
 */
package com.evrodor.dingbox.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

public class DingLoaddingDialog extends BaseDialogFragment {
    @SuppressLint("ValidFragment")
    public DingLoaddingDialog( ) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 居中
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);

    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes both the down and the up event of the back key, so the
                // dialog's own cancel on back never runs. All other keys pass through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Together with the key listener above, this leaves the dialog closable only from code.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A dim amount of 0 keeps the screen behind the indicator at full brightness.
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_loadding_dialog_layout;
    }


    /**
     * The three init hooks are empty because the layout is static and there are no arguments to
     * read.
     */
    @Override
    public void initViews(View view) {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initArgs() {

    }
}
