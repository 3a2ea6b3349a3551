/*
 * A progress dialog showing a single tip text that the user cannot close. create stores the
 * gravity and the tip in the arguments, and initArgs reads them back. Gravity 2 chooses the bottom
 * style and a window raised from the bottom edge, and any other value centers the dialog. The back
 * key is consumed, outside touches are ignored and the background is not dimmed.
 */
package com.evrodor.dingbox.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 带提示文字的progressdialog，屏蔽返回键。
 */

public class DingProgressTipsDialog extends BaseDialogFragment {

    /**
     * 1 居中，2 底部
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DIALOGGRAVITY {

    }

    private TextView tipsView;
    private String tips;
    /**
     * Read from the arguments. It is 0 when no arguments exist, and 0 is treated like centered.
     */
    private int gravity;


    public static DingProgressTipsDialog create(@DIALOGGRAVITY int gravity, String tips) {
        Bundle args = new Bundle();
        args.putInt("dialog_gravity_key", gravity);
        args.putString("dialog_tips_key", tips);

        DingProgressTipsDialog fragment = new DingProgressTipsDialog();
        fragment.setArguments(args);
        return fragment;
    }
    public static DingProgressTipsDialog createCentered(String tips) {
        // 1 is the centered value, though any value except 2 also centers.
        return create(1, tips);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact value 2 selects the bottom style. Everything else, including 0, centers.
        if (gravity == 2) {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
        } else {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (gravity == 2) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // The offset uses integer division. For example, a 1280 px tall screen gives 1280/6 =
            // 213 px above the bottom.
            lp.y = getActivity().getResources().getDisplayMetrics().heightPixels / 6;
            window.setAttributes(lp);
        }

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming every back key event keeps the dialog open until code dismisses it.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_progressdialog_layout;
    }


    @Override
    public void initViews(View view) {
        tipsView = (TextView) view.findViewById(R.id.ding_progressdialog_tips);
    }

    @Override
    public void initData() {
        // If the tip key is missing, tips is null and TextView shows empty text.
        tipsView.setText(tips);
    }

    @Override
    public void initArgs() {
        if (getArguments() != null) {
            tips = getArguments().getString("dialog_tips_key");
            gravity = getArguments().getInt("dialog_gravity_key");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A dim amount of 0 leaves the content behind the dialog undimmed.
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }



}
