/*
 * Contract that MemoSDK implements. It covers listener setup, account registration with an
 * asynchronous success or failure callback, logout, an entry Intent and a check for a currently
 * active alarm.
 */
package com.jalrafen.sdk.core.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.jalrafen.sdk.core.sdk.listener.MemoSDKListener;

public interface IMemo {

    void setMemoSDKListener(MemoSDKListener memoSDKListener);

    void register(@NonNull String appId,
                  @NonNull String token,
                  @NonNull IMemoRegisterListener listener);

    void unregister();

    Intent getMainIntent(@NonNull Context context);

    boolean hasNewAlarm();

    interface IMemoRegisterListener {

        void onSuccess();

        void onFailure(Throwable t);
    }

}
