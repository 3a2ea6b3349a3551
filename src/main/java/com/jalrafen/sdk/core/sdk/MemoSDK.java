/*
 * Process-wide singleton entry point of the SDK. init attaches the host Application and options to
 * BaseApplication once, and getInstance hands the object out afterwards. register runs an
 * asynchronous login. It subscribes a one-shot listener on the network event bus, then either asks
 * the server to verify an existing session (when the same credentials last logged in successfully)
 * or sends a full login. A failed verify falls back to full login through the same subscriber. The
 * pending listener field blocks overlapping registrations until an outcome arrives.
 */
package com.jalrafen.sdk.core.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.annotation.NonNull;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.listener.MemoSDKListener;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.LoginEvent;
import com.jalrafen.sdk.support.eventbus.event.UserVerifyEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.feature.alarm.sdk.SDKAlarmActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.Checker;
import com.jalrafen.sdk.utils.tools.MD5Utils;

public final class MemoSDK implements IMemo {

    /**
     * SharedPreferences key holding the hash of the last credentials that logged in successfully.
     */
    private static final String LATEST_USER_TOKEN = "LATEST_USER_TOKEN";
    private static final String KEY_MEMOSDK_ACCOUNT = "com.jalrafen.memosdk.account";

    private static IMemo memo = null;
    private static final String TAG = MemoSDK.class.getSimpleName();

    private String appId;
    /**
     * Non-null only while a registration is in flight; it doubles as the busy flag checked by
     * register.
     */
    private IMemoRegisterListener listener;

    private MemoSDK(Application application, String appId, MemoSDKConfigs configs) {
        this.appId = appId;
        BaseApplication.attach(application, this, configs);
    }

    public static void init(@NonNull Application application,
                            @NonNull String appId) {
        init(application, appId, null);
    }

    public static void init(@NonNull Application application,
                            @NonNull String appId,
                            MemoSDKConfigs configs) {
        // The unlocked check makes any call after a finished init throw. The locked re-check stops
        // two racing first calls from both constructing.
        Checker.checkState(memo == null, "MemoSDK Inited aleady.");
        synchronized (MemoSDK.class) {
            if (memo == null) {
                memo = new MemoSDK(application, appId, configs);
            }
        }
    }

    public static IMemo getInstance() {
        // Throws until init has run.
        Checker.checkState(memo != null, "Please call method init firstly.");
        return memo;
    }

    @Override
    public void register(@NonNull String accountId,
                         @NonNull String accountKey,
                         @NonNull IMemoRegisterListener listener) {
        // While a registration is pending, later calls are dropped silently and their listener is
        // never called back.
        if (this.listener != null) {//logining
            LogUtils.d(TAG, "MemoSDK is logining...");
            return;
        }
        this.listener = listener;
        final SharedPreferences sp = BaseApplication.getContext()
                .getSharedPreferences(KEY_MEMOSDK_ACCOUNT, Context.MODE_PRIVATE);
        // Hash of "accountId@accountKey". It is only compared with the stored value and saved on
        // success, never sent.
        String currentUserToken = MD5Utils.md5Encode(accountId + "@" + accountKey);
        // The subscriber is registered before any request goes out, so a fast reply is not missed.
        EventBus.netBus().register(new Object() {
            @Subscribe
            public void onVerify(UserVerifyEvent event) {
                // On success the two login steps run in order, the caller is told, and the
                // subscriber and busy flag are cleared.
                if (event.isSuccess()) {
                    LogUtils.d(TAG, "MemoSDK verify success...");
                    BaseApplication.mQQCore.onLoginSuccessStep1(BaseApplication
                            .mQQCore.mAccountManager.getAccount());
                    BaseApplication.mQQCore.onLoginSuccessStep2();
                    MemoSDK.this.listener.onSuccess();
                    EventBus.netBus().unregister(this);
                    MemoSDK.this.listener = null;
                } else {
                    // No callback here. The subscriber stays registered and waits for the
                    // LoginEvent from this fallback login.
                    LogUtils.d(TAG, "MemoSDK verify failure & try to login");
                    BaseApplication.mQQCore.mBusinessManager.sendLoginBySDK(appId,
                                    accountId, accountKey);
                }
            }

            @Subscribe
            public void onLogin(LoginEvent event) {
                if (event.isSuccess()) {
                    LogUtils.d(TAG, "MemoSDK register success...");
                    BaseApplication.mQQCore.onLoginSuccessStep1(BaseApplication
                            .mQQCore.mAccountManager.getAccount());
                    BaseApplication.mQQCore.onLoginSuccessStep2();
                    // The hash is saved only after a full login succeeds; this lets the next
                    // register with the same credentials take the verify path.
                    sp.edit().putString(LATEST_USER_TOKEN, currentUserToken).apply();
                    MemoSDK.this.listener.onSuccess();
                } else {
                    LogUtils.d(TAG, "MemoSDK register failure...");
                    MemoSDK.this.listener.onFailure(
                            new Throwable("Memo Login Fail...  " +
                                    " #error code:" + event.getCode()));
                }
                // Success or failure both end the registration, so a new register call is accepted
                // afterwards.
                EventBus.netBus().unregister(this);
                MemoSDK.this.listener = null;
            }

        });


        // Verify is chosen only when a session or auto-login token exists and the stored hash
        // matches. Different credentials fall through to a full login.
        if (BaseApplication.mQQCore.mAccountManager.isHasLogin() ||
                BaseApplication.mQQCore.mAccountManager.hasAutoLoginToken()) {
            String latestUserToken = sp.getString(LATEST_USER_TOKEN, "");
            if (latestUserToken.equals(currentUserToken)) {//same account as the last successful login
                LogUtils.d(TAG, "MemoSDK auto register...");
                BaseApplication.mQQCore.mBusinessManager.sendVerify(false);
                return;
            }
        }
        BaseApplication.mQQCore.mBusinessManager.sendLoginBySDK(appId, accountId, accountKey);
    }

    @Override
    public void unregister() {
        // Logs out only when logged in; otherwise nothing happens.
        if (BaseApplication.mQQCore.mAccountManager.isHasLogin()) {
            BaseApplication.mQQCore.mAccountManager.logout();
        }
    }

    @Override
    public Intent getMainIntent(@NonNull final Context context) {
        // The result is null when context is null, or, outside memo-app mode, when nobody is
        // logged in, so callers must check it.
        Intent intent = null;
        if (context != null) {
            if (SDKSetting.IS_MEMO_APP) {
                intent = new Intent(context, MainActivity.class);
            } else {
                if (SDKSetting.IS_MEMO_APP || BaseApplication.mQQCore.mAccountManager
                        .isHasLogin()) {
                    intent = SDKAlarmActivity.newIntent(context);
                }
            }
        }
        return intent;
    }


    @Override
    public boolean hasNewAlarm() {
        boolean hasAlarm = false;
        Context context = BaseApplication.getContext();
        // Only the main process (process name equals package name) can report an alarm; any other
        // process gets false.
        if (context.getPackageName().equals(
                AppInfoUtils.getProcessName(context, Process.myPid()))) {
            if (BaseApplication.mQQCore.mAccountManager.isHasLogin()) {
                BoxAlarm currAlarm = BaseApplication.mQQCore.mMemoBoxAlarmManager.getCurrAlarm();
                if (currAlarm != null) {
                    BoxAlarmEntity entity = currAlarm.getAlarm();
                    long timeS = entity.getPostponeBaseTime();
                    long timeE = entity.getLatencyTime();
                    // Alarm times are compared in seconds. With base 1000 and latency 1300, now =
                    // 1000 gives false (strict lower bound) and now = 1300 gives true.
                    long timeC = System.currentTimeMillis() / 1000;
                    hasAlarm = timeS < timeC && timeC <= timeE;
                }
            }
        }
        return hasAlarm;
    }

    @Override
    public void setMemoSDKListener(MemoSDKListener memoSDKListener) {
        // Forwards the listener to the application object.
        BaseApplication.app.setMemoSDKListener(memoSDKListener);
    }

}
