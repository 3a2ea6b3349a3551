/*
 * Listener base that handles failures: it turns the error code into a message through RetCodes
 * and, when views were supplied through setFailureShowView, makes the error view visible with that
 * text. onSuccess is left to subclasses.
 */
package com.jalrafen.sdk.ui.base;

import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;

/**
 * Description: 消息处理的简单包装类, 失败自动显示消息文字
 */
public abstract class UICallbackHelper implements UICallbackListener {

    /**
     * onFailure checks only mErrorVisibile before writing to mErrorTextView.
     */
    private View mErrorVisibile;
    private TextView mErrorTextView;

    @Override
    public boolean onFailure(int reqCode, int errCode, Object rspObj, String className) {
        String sErrorMsg = RetCodes.getErrorMessage(errCode);
        if (mErrorVisibile != null) {
            mErrorVisibile.setVisibility(View.VISIBLE);
            mErrorTextView.setText(sErrorMsg);
        } else {
            if (SDKSetting.IS_DEBUG_VERSION) {
            }
        }

        // Returns true whether or not any view was updated.
        return true;
    }

    /*
     *   二者同时设置
     * */
    public void setFailureShowView(View visibile, TextView textView) {
        this.mErrorVisibile = visibile;
        this.mErrorTextView = textView;
    }
}
