/*
 * Raw Subscriber that casts each item to the response type and passes it through handleResponse to
 * onSuccess. It logs errors instead of showing them, and calls onFinish after completion or error.
 * The cast is checked only against BaseResponse at runtime.
 */
package com.evrodor.dingbox.net.task;

import android.util.Log;

import com.evrodor.dingbox.data.response.BaseResponse;

import rx.Subscriber;

public abstract class NetErrorSubscriber<T extends BaseResponse> extends Subscriber {
    @Override
    public void onNext(Object o) {
        handleResponse((T) o);
    }

    public abstract void onFinish();

    @Override
    public void onCompleted() {
        onFinish();

    }

    @Override
    public void onError(Throwable e) {
        // String.valueOf keeps a null message from breaking the log call; it logs "null" instead.
        Log.e("BaseSubscriber", String.valueOf(e.getMessage()));
        onFinish();
    }


    public void handleResponse(T response) {
        onSuccess(response);
    }

    public abstract void onSuccess(T response);
}
