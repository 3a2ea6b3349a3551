/*
 * A one-button notice dialog fragment. create stores the message and the button label in the
 * arguments and attaches a plain click listener. initArgs and initData move the text onto the
 * views. Tapping the button dismisses the dialog and then forwards the click. Back-key blocking is
 * turned on unconditionally, outside touches are ignored and the window is sized to five sixths of
 * the screen width.
 */
package com.evrodor.dingbox.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

public class DingConfirmDialog extends BaseDialogFragment {

    private TextView messageView;
    private TextView okButton;
    private String message;

    /**
     * Held only in this field, not in the arguments, so a fragment recreated from its arguments
     * has no listener.
     */
    private View.OnClickListener listener;

    public static DingConfirmDialog create( String message, String okBtnName,
                                                    View.OnClickListener listener) {
        DingConfirmDialog dialog = new DingConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        bundle.putString("okBtn", okBtnName);
        dialog.setArguments(bundle);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackKeyBlocked(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_confirm_dialog;
    }

    @Override
    public void initViews(View view) {
        messageView = (TextView) view.findViewById(R.id.ding_alertdialog_layout_msg);
        okButton = (TextView) view.findViewById(R.id.ding_alertdialog_layout_okbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first. The listener then gets the button view, not the
                // dialog.
                dismissSafely();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void initData() {
        messageView.setText(message);
        // A missing or null "okBtn" value falls back to the fixed label "确定".
        okButton.setText(getArguments().getString("okBtn", "确定"));
    }

    @Override
    public void initArgs() {
        if (getArguments() != null) {
            // A missing or null message becomes "", so setText never receives null from this path.
            message = getArguments().getString("msg", "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        int width = getActivity().getResources().getDisplayMetrics().widthPixels * 5 / 6;
        lp.width = width;
        getDialog().getWindow().setAttributes(lp);
        getDialog().setCanceledOnTouchOutside(false);
    }



}
