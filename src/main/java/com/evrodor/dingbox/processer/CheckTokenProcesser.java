/*
 * Makes sure a user token is stored locally, fetching one from the server when it is missing, and
 * reports the outcome through a CheckKeyListener. check() fires onChecking first. If a token is
 * already saved it succeeds at once; otherwise it sends a network request built from the
 * DingManager secret and user id. The reply is handled on the main thread: a good reply saves the
 * token and succeeds, and anything else becomes an error code. Every outcome goes through
 * notifySuccess or notifyFailure, which move the callback onto the UI thread when the context is a
 * BaseActivity.
 */
package com.evrodor.dingbox.processer;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.error.DingException;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.request.ReqUserInfo;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResUserToken;
import com.evrodor.dingbox.net.retrofit.BaseRetrofitFactory;
import com.evrodor.dingbox.processer.base.Processer;
import com.evrodor.dingbox.ui.base.BaseActivity;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckTokenProcesser extends Processer {

    private static final String TAG = CheckTokenProcesser.class.getSimpleName();

    /**
     * Built lazily by getBindApi and reused for later requests.
     */
    private DingBindApi bindApi;

    private CheckKeyListener listener;

    public CheckTokenProcesser(Context context) {
        super(context);
    }

    public void setCheckKeyListener(CheckKeyListener listener) {
        this.listener = listener;
    }

    public void check() {
        checkToken();
    }

    private void checkToken() {
        if (listener != null) {
            listener.onChecking();
        }
        // A stored token goes straight to success with no network call; only an empty or absent
        // value triggers the fetch.
        if (TextUtils.isEmpty(LocalConfig.getStringPref("localconfig_token_user"))) {
            // Without a network the check fails right away with code 303 and sub code 0.
            if (!NetUtil.isNetworkAvailable(context)) {
                notifyError(303);
                return;
            }
            // The request runs on an io thread and results arrive on the main thread; the
            // subscription is kept in the inherited subscription field.
            subscription = getBindApi().getUserToken(buildUserInfoRequest())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<BaseResponse<ResUserToken>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A DingException keeps its own error and sub codes; any other
                            // throwable is reported as 304.
                            if (e instanceof DingException) {
                                notifyFailure(((DingException)e).getErrorCode(),
                                        ((DingException)e).getSubCode());
                            } else {
                                notifyError(304);
                            }
                        }

                        @Override
                        public void onNext(BaseResponse<ResUserToken> response) {
                            handleResponse(response);
                        }
                    });
        } else {
            notifySuccess();
        }
    }

    private void handleResponse(BaseResponse<ResUserToken> response) {
        // Success needs both code 0 and a non-null payload; any other reply, including code 0 with
        // no data, reports 301.
        if (response.getCode() == 0 && response.getData() != null) {
            String userToken = response.getData().getToken();
            saveToken(userToken);
            notifySuccess();
        } else {
            notifyError(301);
        }
    }

    void notifyError(final int errorCode) {
        notifyFailure(errorCode, 0);
    }

    public void notifyFailure(final int errorCode, final int subCode) {
        if (listener != null) {
            // When the context is a BaseActivity the callback is posted to its UI thread;
            // otherwise it runs on the calling thread.
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(errorCode, subCode);
                    }
                });
            } else {
                listener.onFailed(errorCode, subCode);
            }
        }
    }

    public void notifySuccess() {
        if (listener != null) {
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSucceeded();
                    }
                });
            } else {
                listener.onSucceeded();
            }
        }
    }

    private void saveToken(String userToken) {
        // Only a non-empty token of exactly 8 characters is stored; a 7 or 9 character token
        // leaves the preference unchanged, so the next check fetches again.
        if (!(TextUtils.isEmpty(userToken)) && userToken.length() == 8) {
            LocalConfig.putStringPref("localconfig_token_user", userToken);
        }
    }

    private ReqUserInfo buildUserInfoRequest() {
        ReqUserInfo request = new ReqUserInfo();
        request.setAppSecret(DingManager.getInstance(context.getApplicationContext()).getSecret());
        request.setAppUserId(DingManager.getInstance(context.getApplicationContext()).getUserId());
        return request;
    }

    private DingBindApi getBindApi() {
        if (bindApi == null) {
            // Uses the application context from DingApplication rather than this processer's own
            // context.
            BaseRetrofitFactory factory = new BaseRetrofitFactory(DingApplication.getContext());
            bindApi = factory.createRetrofit().create(DingBindApi.class);
        }
        return bindApi;
    }

    public interface CheckKeyListener {
        void onChecking();

        void onSucceeded();

        void onFailed(int errorCode, int subCode);
    }
}
