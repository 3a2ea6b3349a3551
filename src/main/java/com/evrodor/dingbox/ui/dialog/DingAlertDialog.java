/*
 * A two-button dialog fragment. The factories write the message, the button labels, the cancelable
 * flag and, in one case, the left-button visibility into the arguments Bundle, and attach the
 * listener directly. initArgs copies the Bundle into fields, initViews binds the buttons and swaps
 * the left button for placeholders when asked, and initData sets the text. The cancel button
 * dismisses the dialog and then notifies the listener, while the confirm button only notifies it.
 */
package com.evrodor.dingbox.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;

public class DingAlertDialog extends BaseDialogFragment {

    private TextView messageView;
    private TextView cancelButton;
    private TextView okButton;
    private boolean cancelable;
    /**
     * The listener is kept only in this field, not in the arguments. A fragment that the system
     * recreates from its arguments comes back with it null, which is why both click handlers check
     * it.
     */
    private DialogListener listener;
    private String message;
    /**
     * 第一个按钮的是否显示 如果做便利按钮不显示 则用2个占位 button来占位
     */
    private boolean leftButtonShown = true;

    /**
     * @param message  展示内容
     * @param listener 回调接口
     */
    public static DingAlertDialog create(boolean cancelble,String message, DialogListener listener) {
        // Passes fixed Chinese cancel and OK labels. It writes no visibility key, so the left
        // button stays shown.
        return createWithButtons(cancelble,message, "取消", "确定", listener);
    }

    /**
     * @param message  展示内容
     * @param listener 回调接口
     */
    public static DingAlertDialog createWithButtons(boolean cancelble,String message,
                                                    String cancleBtnText, String ensureBtnText,
                                                    DialogListener listener) {
        // This factory does not write "left_btn_is_show", so initArgs falls back to true and both
        // buttons appear.
        DingAlertDialog dialog = new DingAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("dialog_cancle_key", cancelble);
        bundle.putString("dialog_msg_key", message);
        bundle.putString("leftBtnText", cancleBtnText);
        bundle.putString("rightBtnText", ensureBtnText);
        dialog.setArguments(bundle);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * @param cancel         点击空白处取消
     * @param leftBtnShow    是否显示左边按钮
     * @param message        展示内容
     * @param cancleBtnText  取消按钮文字 如果左边按钮不显示则忽略
     * @param ensureBtnText  确认按钮文字 如果左边按钮显示 则表示右边按钮
     * @param listener       回调接口
     */
    public static  DingAlertDialog createWithLeftToggle(boolean cancel, boolean leftBtnShow,String message,
                                                                      String cancleBtnText, String ensureBtnText,
                                                                      DialogListener listener) {
        DingAlertDialog dialog = new DingAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("dialog_cancle_key", cancel);
        // Only this factory writes the visibility key that initArgs reads into leftButtonShown.
        bundle.putBoolean("left_btn_is_show", leftBtnShow);
        bundle.putString("dialog_msg_key", message);
        bundle.putString("leftBtnText", cancleBtnText);
        bundle.putString("rightBtnText", ensureBtnText);
        dialog.setArguments(bundle);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 居中
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Transparent_Center);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands the cancelable flag from the arguments to the base class's back-key handling. The
        // flag defaults to false when the key is absent.
        setBackKeyBlocked(cancelable);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_alertdialog_layout;
    }

    @Override
    public void initViews(View view) {
        messageView = (TextView) view.findViewById(R.id.ding_alertdialog_layout_msg);
        cancelButton = (TextView) view.findViewById(R.id.ding_alertdialog_layout_cancelbutton);
        okButton = (TextView) view.findViewById(R.id.ding_alertdialog_layout_okbutton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs, so onCancel receives a dialog
                // that is already closing.
                dismissSafely();
                if (listener != null) {
                    listener.onCancel(DingAlertDialog.this);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing dismisses the dialog here. It stays open until the listener closes it,
                // for example through the dialog it receives.
                if (listener != null) {
                    listener.onConfirm(DingAlertDialog.this);
                }
            }
        });

        // With the left button gone, two placeholder views are made visible so that they take up
        // its space in the layout.
        if (!leftButtonShown) {
            cancelButton.setVisibility(View.GONE);
            view.findViewById(R.id.ding_alertdialog_placeholder1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ding_alertdialog_placeholder2).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
        messageView.setText(message);
        // Bundle.getString returns the default both when the key is missing and when it maps to
        // null. A null label therefore shows the resource string instead.
        cancelButton.setText(getArguments().getString("leftBtnText", getString(R.string.ding_cancel)));
        okButton.setText(getArguments().getString("rightBtnText", getString(R.string.ding_ok)));
    }

    @Override
    public void initArgs() {
        if (getArguments() != null) {
            // A missing or null message becomes "", and a missing cancelable flag becomes false.
            message = getArguments().getString("dialog_msg_key", "");
            cancelable = getArguments().getBoolean("dialog_cancle_key", false);
            leftButtonShown = getArguments().getBoolean("left_btn_is_show", true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // The width is five sixths of the screen width using integer math. For example, 1080 px
        // gives 900 px, and 720 px gives 600 px.
        int width = getActivity().getResources().getDisplayMetrics().widthPixels * 5 / 6;
        lp.width = width;
        getDialog().getWindow().setAttributes(lp);
        // Touches outside never close the dialog, whatever the cancelable argument says.
        getDialog().setCanceledOnTouchOutside(false);
    }


    /**
     * Both callbacks receive the dialog itself, so the listener can dismiss it or inspect it
     * without holding its own reference.
     */
    public interface DialogListener {
        void onCancel(BaseDialogFragment dialog);

        void onConfirm(BaseDialogFragment dialog);
    }

}
