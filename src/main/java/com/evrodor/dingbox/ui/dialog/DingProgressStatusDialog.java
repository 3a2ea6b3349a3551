/*
 * A progress dialog that can switch to a "done" state and then close itself. newInstance stores
 * the gravity and both texts in the arguments, and initArgs reads them back. Gravity 2 gives a
 * bottom style and a raised bottom position, and any other value centers the dialog. showProgress
 * and showDone swap the bar, the icon and the text only while the fragment is visible. showDone
 * always schedules dismissSafely one second later on the fragment's Handler.
 */
package com.evrodor.dingbox.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 带状态的progressdialog 可显示进度条和成功图标，并1秒后自消失。
 */

public class DingProgressStatusDialog extends BaseDialogFragment {

    /**
     * 1 居中，2 底部
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DIALOGGRAVITY {

    }

    private TextView tipsView;
    private ImageView doneIcon;
    private ProgressBar progressBar;
    private String progressTips;
    private String doneTips;
    private int gravity;
    /**
     * new Handler() binds to the Looper of the thread that creates the fragment, so the delayed
     * dismiss runs on that thread.
     */
    private Handler handler = new Handler();

    @SuppressLint("ValidFragment")
    public DingProgressStatusDialog() {

    }

    public static DingProgressStatusDialog newInstance(@DIALOGGRAVITY int gravity, String progressTips, String dodeTips) {
        Bundle args = new Bundle();
        args.putInt("dialog_gravity_key", gravity);
        args.putString("dialog_progresstips_key", progressTips);
        args.putString("dialog_donetips_key", dodeTips);
        DingProgressStatusDialog fragment = new DingProgressStatusDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static DingProgressStatusDialog create(String progressTips, String doneTips) {
        // Always passes 1, which selects the centered style.
        return newInstance(1, progressTips, doneTips);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than 2 selects the centered style, including 0, which is what an unread
        // gravity field holds.
        if(gravity== 2) {
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Bottom);
        }else{
            setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(gravity==2){
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity =Gravity.BOTTOM;
            // Lifts the dialog off the bottom edge by a sixth of the screen height. For example,
            // 1920 px gives an offset of 320 px.
            lp.y = getActivity().getResources().getDisplayMetrics().heightPixels / 6;
            window.setAttributes(lp);
        }

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The back key is consumed, so the user cannot cancel while progress is shown.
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
        return R.layout.ding_progressstatusdialog_layout;
    }


    @Override
    public void initViews(View view) {
        tipsView = (TextView) view.findViewById(R.id.ding_progressstatusdialog_text);
        doneIcon = (ImageView) view.findViewById(R.id.ding_progressstatusdialog_img);
        progressBar = (ProgressBar) view.findViewById(R.id.ding_progressstatusdialog_progress);

        // showProgress does nothing unless isVisible() is true. For that reason initData sets the
        // same progress state directly.
        showProgress();
        // Passes false to the base class's back-key handling, while the key listener above still
        // consumes back.
        setBackKeyBlocked(false);
    }

    @Override
    public void initData() {
        progressBar.setVisibility(View.VISIBLE);
        doneIcon.setVisibility(View.GONE);
        tipsView.setText(progressTips);

    }

    @Override
    public void initArgs() {
        if (getArguments() != null) {
           progressTips = getArguments().getString("dialog_progresstips_key");
           doneTips = getArguments().getString("dialog_donetips_key");
           // getInt returns 0 for a missing key, which falls through to centered placement.
           gravity = getArguments().getInt("dialog_gravity_key");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }

    public void showProgress() {
        // While the fragment is not visible, the views are left unchanged.
        if(isVisible()) {
            doneIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tipsView.setText(progressTips);
        }
    }

    public void showDone() {
        if(isVisible()) {
            doneIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsView.setText(doneTips);
        }

        // The dismiss is posted even when the fragment is not visible, so it always happens 1000
        // ms after showDone. Calling showDone twice posts two dismisses.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSafely();
            }
        }, 1000);
    }

}
