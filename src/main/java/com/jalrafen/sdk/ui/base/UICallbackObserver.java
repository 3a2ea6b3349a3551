/*
 * Bridges observer messages to a UICallbackListener on the main thread. The constructor builds a
 * CommonsObserver whose onUpdate posts work to the activity's UI thread. That work logs the codes
 * and calls onCallback, which sends result code 0 to onSuccess and any other code to onFailure.
 * getSUIObserver returns the built observer; nothing here registers it.
 */
package com.jalrafen.sdk.ui.base;

import android.app.Activity;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;

/**
 * Description: 消息监听客户端，各个UI页面需要生成一个实例，用于接收消息，并且回调给UICallbackListener对象
 * 并且会把回调事件放在UI线程中执行
 */

public class UICallbackObserver {
    private String TAG = UICallbackObserver.class.getSimpleName();
    private SUIObserver mSUIObserver;
    private Activity mActivity;
    private UICallbackListener mListener;


    public UICallbackObserver(Activity activity, UICallbackListener listener) {
        this.mActivity = activity;
        this.mListener = listener;
        this.mSUIObserver = new CommonsObserver() {
            @Override
            public void onUpdate(final int code, final UIMessage msg) {
                // The parent handling runs first, on whichever thread delivered the update.
                super.onUpdate(code, msg);

                // 执行回调
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, String.format("onUpdate: code:%d cmd:%d ret:%d", code, msg.mCmdCode, msg.code));
                        // The message's command code becomes reqCode and its result code becomes
                        // errCode. The outer code is only logged.
                        UICallbackObserver.this.onCallback(msg.mCmdCode, msg.code, msg.obj, msg.className);
                    }
                });

            }
        };
    }

    public SUIObserver getSUIObserver() {
        return mSUIObserver;
    }

    public void onCallback(int reqCode, int errCode, Object rspObj, String className) {
        // Example: errCode 0 goes to onSuccess. An errCode of -1 goes to onFailure with that same
        // code. The listener's return value is ignored.
        if (errCode == 0) {
            mListener.onSuccess(reqCode, rspObj, className);
        } else {
            mListener.onFailure(reqCode, errCode, rspObj, className);
        }
    }
}
