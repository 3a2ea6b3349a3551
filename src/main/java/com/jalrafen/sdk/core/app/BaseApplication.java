/*
 * Lets a host Application run the SDK. attach wraps the host as the base context and calls
 * onCreate by hand, because the system does not create this object. onCreate always starts
 * activity tracking. Only in the main process, where the process name equals the package name,
 * does it build the shared core, set up networking, Bluetooth, sound and tracing, resume a stored
 * login, and register itself as the foreground/background listener. The static app and mQQCore
 * fields are what the rest of the SDK reads, so attach must run before they are used.
 */
package com.jalrafen.sdk.core.app;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.support.annotation.NonNull;

import com.jalrafen.lib.ble.BleLib;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.IMemo;
import com.jalrafen.sdk.core.sdk.MemoSDKConfigs;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.listener.MemoSDKListener;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.LoginUtils;
import com.jalrafen.sdk.core.sdk.utils.NotifyUtils;
import com.jalrafen.sdk.core.sdk.utils.TracerUtils;
import com.jalrafen.sdk.core.sdk.utils.UserFeedbackUtils;
import com.jalrafen.sdk.memobox.bledevice.BluetoothStateChangedReceiver;
import com.jalrafen.sdk.memobox.bledevice.processor.MemoBleProcessor;
import com.jalrafen.sdk.memobox.debug.MemoDebugManager;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.BecomeBackgroundAppEvent;
import com.jalrafen.sdk.support.eventbus.event.BecomeForegroundAppEvent;
import com.jalrafen.sdk.support.log.MemoTracer;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.net.http.HttpSender;
import com.jalrafen.sdk.support.net.tcp.TcpSender;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.SoundUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc: 基础全局Application
 */
public class BaseApplication extends Application implements AppLifecycleManager.IOnAppLifecycleEventListener {
    private static final String TAG = BaseApplication.class.getSimpleName();
    public static BaseApplication app = null;
    public static QQCore mQQCore = null;

    /**
     * Static so setInnerProxy can run before attach; onCreate reads it to set up the logging and
     * login helpers.
     */
    private static InnerProxy innerProxy = null;
    private final IMemo memo;
    private final MemoSDKConfigs configs;
    public static boolean isLoadLocalData = false;

    public static void attach(Application holderApplication, IMemo memo, MemoSDKConfigs configs) {
        app = new BaseApplication(holderApplication, memo, configs);
    }

    public BaseApplication(Application holderApplication, IMemo memo, MemoSDKConfigs configs) {
        // The host becomes the base context, so getPackageName, preferences and
        // getApplicationContext all resolve through it.
        this.attachBaseContext(holderApplication);
        this.memo = memo;
        this.configs = configs;

        this.onCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        // must be called first
        AppLifecycleManager.init((Application) this.getBaseContext());

        // Each process of the app creates its own Application, and the setup below runs only in
        // the one whose name matches the package name.
        int pid = Process.myPid();
        String curProName = AppInfoUtils.getProcessName(this, pid);
        String pakName = getPackageName();
        if (pakName.equals(curProName)) {

            // If no proxy was set before attach, the logging and login helpers are not initialized
            // here.
            if(null != innerProxy) {
                LogUtils.init(innerProxy.getMemoLogger());
                LoginUtils.init(innerProxy.getMemoLoginer());
            }

            MemoDebugManager.init(this);
            LogUtils.e(TAG, "test---------------------------------------BaseApplication on Create, App open-----------------------------------------------");

            // Built before the listener is set and before the auto-login check below, since both
            // reach it through mQQCore.
            mQQCore = new QQCore(this);
            AppLifecycleManager.getInstance().setLifecycleEventListener(this);
            //初始化框架工具
            EventBus.UIMessageAdapter.init();

            HttpSender.init(this);
            TcpSender.init(this);
            BleLib.getInstance().init(this, new MemoBleProcessor(this), new BleLogger.ILogger() {
                @Override
                public void i(String tag, String msg) {
                    LogUtils.i(tag, msg);
                }
                @Override
                public void e(String tag, String msg) {
                    LogUtils.e(tag, msg);
                }
                @Override
                public void d(String tag, String msg) {
                    LogUtils.d(tag, msg);
                }
                @Override
                public void w(String tag, String msg) {
                    LogUtils.w(tag, msg);
                }
            });

            SoundUtils.init(this);

            TracerUtils.init(MemoTracer.init(this));

            // A uid and signature stored from an earlier session skip the login screen. The core
            // is told verification succeeded for the hex account string loaded from preferences.
            if(mQQCore.mAccountManager.hasAutoLoginToken()){
                mQQCore.onVerifySuccess(mQQCore.mAccountManager.getAccount());
            }
            if(SDKSetting.IS_MEMO_APP){
            }

            new BluetoothStateChangedReceiver().register(this);
            // Posts the foreground event and runs the login-state check once at startup, so a
            // non-normal logout reason stored earlier brings up the login prompt.
            onBecomeForegroundApp();
        }
    }

    public void setMemoSDKListener(MemoSDKListener listener) {
        // Same main-process check as onCreate. A null listener is ignored, leaving the notifier
        // and feedback helpers as they were.
        int pid = Process.myPid();
        String curProName = AppInfoUtils.getProcessName(this, pid);
        String pakName = getPackageName();
        if (pakName.equals(curProName)) {
            if(null != listener) {
                NotifyUtils.init(listener.getMemoNotifier());
                UserFeedbackUtils.init(listener.getMemoUserFeedback());
            }
        }
    }

    public MemoSDKConfigs getMemoSDKConfigs() {
        return configs;
    }


    @Override
    public void onTerminate() {
        LogUtils.i(TAG, "---------------------------------------BaseApplication onTerminate, App disconnect-----------------------------------------------");
        mQQCore.onDestroy();
        super.onTerminate();
    }
    /**
     * 获取所有SUI观察者
     */
    public List<SUIObserver> getSUIObserver() {
        // Returns a new list, so callers can change it without changing the observer manager's own
        // list.
        List<SUIObserver> l = new ArrayList<>();
        l.addAll(mQQCore.mObserverManger.getSUIObserverList());
        return l;
    }

    /**
     * 注册观察者
     */
    public void registerObserver(SUIObserver observer) {
        mQQCore.mObserverManger.registerObserver(observer);
    }

    /**
     * 解注册观察者
     */
    public void unRegisterObserver(SUIObserver observer) {
        mQQCore.mObserverManger.unRegisterObserver(observer);
    }

    public static Context getContext(){
        // Works only after attach has set app.
        return app.getApplicationContext();
    }



    public IMemo getMemo() {
        return memo;
    }

    /**
     * 设置内部代理，null 时忽略
     */
    public static void setInnerProxy(@NonNull InnerProxy proxy){
        // A null argument is ignored despite the annotation, keeping any proxy set earlier.
        if (null != proxy) {
            innerProxy = proxy;
        }
    }

    public InnerProxy getInnerProxy() {
        // Creates a default proxy the first time none is set, so callers always receive one.
        if (null == innerProxy) {
            innerProxy = new InnerProxy();
        }

        return innerProxy;
    }

    @Override
    public void onBecomeBackgroundApp() {
        EventBus.defaultBus().post(new BecomeBackgroundAppEvent());
    }

    @Override
    public void onBecomeForegroundApp() {
        EventBus.defaultBus().post(new BecomeForegroundAppEvent());
        // Passes true without asking the lifecycle manager, because this callback runs when the
        // app has just come to the foreground.
        mQQCore.mAccountManager.checkUserLoginState(true); // 提示 被挤号的对话框
    }
}
