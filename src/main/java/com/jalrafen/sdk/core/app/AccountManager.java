/*
 * Keeps the signed-in user's uid and signature in memory and in a private preferences file, along
 * with login flags and the last logout reason. The constructor loads the stored values, so a saved
 * uid and signature survive restarts and make hasAutoLoginToken true. Logout paths clear the
 * flags, notify the shared core, store the reason, zero the stored credentials and post a
 * LogoutEvent. checkUserLoginState later reads that reason and, in the foreground, opens the login
 * screen once.
 */
package com.jalrafen.sdk.core.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.LoginUtils;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.LoginEvent;
import com.jalrafen.sdk.support.eventbus.event.LogoutEvent;
import com.jalrafen.sdk.utils.tools.HandlerUtils;

public class AccountManager {
    private static final String TAG = AccountManager.class.getSimpleName();
    //  退出登录原因 --- 正常退出
    public static final int CODE_LOGOUT_REASON_NORMAL = 0;

    /**
     * The key constants below are built from this value when the class loads, so reassigning this
     * field later changes the file name but not the key strings.
     */
    public static String mShareKey = "com.jalrafen.memobox";// 不能乱改
    public static final String SIG_KEY = mShareKey + ".SIG";
    public static final String UID_KEY = mShareKey + ".UID";
    public static final String LAST_LOGOUT_REASON_KEY = mShareKey + ".USR";

    private String mAccount = null;
    private String mSign = null;// 签名
    private long mUid = 0;
    /**
     * True after onLoginSuccess, false after onVerifySuccess or clearStatus; read back through
     * isNotAutoLogin.
     */
    private boolean mIsLogin = false;
    private boolean mHasLogin = false;

    /** 退出登录的原因*/
    private int mLastLogoutReason = -1;

    public AccountManager() {
        load();
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String sign) {
        this.mSign = sign;
    }

    public long getUid() {
        return mUid;
    }

    public void setUid(long mUid) {
        this.mUid = mUid;
    }

    public void setAccount(String account) {
        this.mAccount = account;
    }

    public String getAccount() {
        return mAccount;
    }

    public void save() {
        SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(mShareKey,
                Context.MODE_PRIVATE);
        // Uid and signature are written as two separate asynchronous commits.
        sp.edit().putLong(UID_KEY, getUid()).apply();
        sp.edit().putString(SIG_KEY, getSign()).apply();
    }

    /**
     * Missing values fall back to an empty signature and uid 0. The account becomes the uid in
     * lowercase hex: uid 255 gives "ff", and uid 0 gives "0".
     */
    public void load() {
        SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(mShareKey,
                Context.MODE_PRIVATE);
        setSign(sp.getString(SIG_KEY, ""));
        setUid(sp.getLong(UID_KEY, 0));
        this.mAccount = String.format("%x", mUid);

        LogUtils.i(TAG, "load: " + this.mAccount);
    }

    private int getLastLogoutReason() {
        // -1 marks the cache as unread. The first call loads the stored int, defaulting to the
        // normal reason 0, and later calls return the cached value.
        if(mLastLogoutReason < 0) {
            mLastLogoutReason = BaseApplication.getContext()
                    .getSharedPreferences(mShareKey, Context.MODE_PRIVATE)
                    .getInt(LAST_LOGOUT_REASON_KEY, CODE_LOGOUT_REASON_NORMAL);
        }

        return mLastLogoutReason;
    }

    private void setLastLogoutReason(int last) {
        mLastLogoutReason = last;

        BaseApplication.getContext()
                .getSharedPreferences(mShareKey, Context.MODE_PRIVATE)
                .edit()
                .putInt(LAST_LOGOUT_REASON_KEY, last)
                .apply();
    }

    public void logout() {
        // Sent before doLogout zeros the uid and signature.
        BaseApplication.mQQCore.mBusinessManager.sendLogout();  //发送注销协议
        doLogout(CODE_LOGOUT_REASON_NORMAL);
        EventBus.defaultBus().post(new LogoutEvent(CODE_LOGOUT_REASON_NORMAL));
    }

    public void doLogout(int reason) {
        LogUtils.i(TAG, "doLogout: autologin " + hasAutoLoginToken());

        clearStatus();
        BaseApplication.mQQCore.onLogout();
        setLastLogoutReason(reason);
        // Zeroing both makes hasAutoLoginToken false, so the next start does not resume the
        // session.
        mUid = 0L;
        mSign = "";
        SharedPreferences sp = BaseApplication.app.getSharedPreferences(mShareKey,
                Context.MODE_PRIVATE);
        sp.edit().putLong(UID_KEY, mUid).apply();//退出需要清理
        sp.edit().putString(SIG_KEY, mSign).apply();

    }

    /**
     * Returns mIsLogin: true only after onLoginSuccess, and false after a verify-only success or a
     * logout.
     */
    public boolean isNotAutoLogin() {
        return mIsLogin;
    }

    public boolean hasAutoLoginToken() {
        return ! TextUtils.isEmpty(mSign) && mUid != 0;
    }

    /** 登录成功*/
    public void onLoginSuccess() {
        mIsLogin = true;
        mHasLogin = true;
        EventBus.defaultBus().post(new LoginEvent(0));
        LogUtils.e(TAG, "onLoginSuccess:" + mHasLogin);
    }

    /** 验证登录成功*/
    public void onVerifySuccess() {
        mIsLogin = false;
        mHasLogin = true;
        LogUtils.e(TAG, "_onVerifySuccess:" + mHasLogin);
    }

    /**
     * 登出
     * @param reason 登出原因
     */
    public void fireLogout(final int reason) {
        // Unlike logout, nothing is sent. The given reason is stored and posted; if the app is in
        // the foreground the prompt shows now, and otherwise the reason waits for the next
        // foreground check.
        doLogout(reason);
        EventBus.defaultBus().post(new LogoutEvent(reason));

        checkUserLoginState(AppLifecycleManager.getInstance().isRunningForeground());
    }

    public void clearStatus() {
        mIsLogin = false;
        mHasLogin = false;
        BaseApplication.mQQCore.mMarketManager.clear();
    }
    /**
     * 判断是否走注册/登录页面
     */
    public boolean isHasLogin() {
        return mHasLogin;
    }

    /**
     *  获取是否为游客
     */
    public boolean isGuest(){
        // Reads the uid through the shared core's account manager rather than this instance; uid 1
        // counts as a guest.
        return  1l == BaseApplication.mQQCore.mAccountManager.getUid();
    }
    /**
     * 检测用户登录状态，如有非正常的离线原因则打开登录界面
     */
    public void checkUserLoginState(final boolean isRunningForeground) {
        //离线原因不为0且在前台时才提示
        if (getLastLogoutReason() != CODE_LOGOUT_REASON_NORMAL && isRunningForeground) {
            final int reason = getLastLogoutReason();
            // The reason is reset before the prompt is posted, so a later call, such as the one
            // made on the next foreground switch, does not show it again. For example, reason 2
            // reaches the login intent as the extra "2".
            setLastLogoutReason(CODE_LOGOUT_REASON_NORMAL); //重置离线原因
            HandlerUtils.runUITask(new Runnable() {
                @Override
                public void run() {
                    if (isRunningForeground) {
                        Intent intent = LoginUtils.getLoginIntent(BaseApplication.getContext());    //跳转登录界面或弹出用户被挤下线的dialog
                        if (intent != null) {
                            // NEW_TASK is needed to start an activity from the application
                            // context, and CLEAR_TASK drops the existing back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra(BundleKeys.DIALOG_TYPE, reason + "");   //提示被挤下线弹窗
                            BaseApplication.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
