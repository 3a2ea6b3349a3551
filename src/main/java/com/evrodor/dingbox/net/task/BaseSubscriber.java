/*
 * RxJava subscriber base that turns any stream error into a toast and makes sure onFinish runs
 * after either completion or error, so subclasses can put cleanup such as hiding progress there.
 * Subclasses implement onNext and onFinish. The static message and error helpers can also be
 * called without a subscriber.
 */
package com.evrodor.dingbox.net.task;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.fernandocejas.frodo.annotation.RxLogSubscriber;
import com.google.gson.JsonParseException;

import java.text.ParseException;

import org.json.JSONException;

import rx.Subscriber;

@RxLogSubscriber
public abstract class BaseSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
        onFinish();

    }

    @Override
    public void onError(Throwable e) {
        handleError(e);
        // Runs after handleError, so the toast is already shown when subclass cleanup starts.
        onFinish();
    }

    public abstract void onFinish();


    //定义常用的处理显示
    public static void showNetworkError() {
        DingToast.showText("网络不可用，请检查网络");
    }

    public static void showServerError() {
        DingToast.showText("服务器异常");
    }

    public static void showDataError() {
        DingToast.showText("数据异常");
    }


    /**
     * Connectivity is checked first, so while offline every error shows the network message
     * whatever its type. Online, any RuntimeException (Gson's JsonParseException is one) or a
     * JSONException or ParseException shows the data message; anything else, such as an
     * IOException, shows the server message.
     */
    public static void handleError(Throwable e) {
        if (!NetUtil.isNetworkAvailable(DingApplication.getContext())) {
            showNetworkError();
        } else if (e instanceof RuntimeException
                || e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            showDataError();
        } else {
            showServerError();
        }
    }


}
