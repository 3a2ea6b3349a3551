package com.jalrafen.sdk.core.sdk.inner;

import android.content.Context;
import android.content.Intent;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.LoginUtils;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.support.maps.geofence.GeofenceOperater;

/**
 * Registry of optional hooks supplied from outside the core: push, FCM, call-up, pay, settings and
 * map handlers, plus a logger and a login handler. Each hook is a plain field with a setter and
 * getter. Values are neither checked nor synchronized, and a later set replaces the earlier one.
 * Getters return null until the matching setter has run, so every caller must handle a missing
 * hook. The nested interfaces define what each hook must provide, mostly Intents to open screens
 * or methods that start them from a Context.
 */
public class InnerProxy {
    private IEmuiProxy emuiProxy;
    private IFCMProxy fcmProxy;
    /**
     * The explicit null matches the default; callers test for null to see whether call-up is
     * available.
     */
    private ICallupProxy callupProxy = null;
    private IPayProxy payProxy;
    private ISettingProxy settingProxy = null;
    private IMapProxy mapProxy = null;

    private LogUtils.IMemoLogger memoLogger;
    private LoginUtils.IMemoLoginer memoLoginer;

    public IEmuiProxy getEmuiProxy() {
        return emuiProxy;
    }

    public void setEmuiProxy(IEmuiProxy emuiProxy) {
        this.emuiProxy = emuiProxy;
    }

    /**
     * No null check: passing null removes the logger.
     */
    public void setMemoLogger(LogUtils.IMemoLogger logger) {
        this.memoLogger = logger;
    }

    /**
     * Replaces any earlier login handler; null clears it.
     */
    public void setMemoLoginer(LoginUtils.IMemoLoginer loginer) {
        this.memoLoginer = loginer;
    }

    /**************FCM*************************/
    public void setFcmProxy(IFCMProxy fcmProxy) {
        this.fcmProxy = fcmProxy;
    }

    public IFCMProxy getFcmProxy() {
        return fcmProxy;
    }

    /**************END FCM*************************/

    /**************Logger*************************/

    public LogUtils.IMemoLogger getMemoLogger() {
        return memoLogger;
    }

    /**************END Logger*************************/

    /**************Loginer*************************/

    public LoginUtils.IMemoLoginer getMemoLoginer() {
        return memoLoginer;
    }

    /**************END Loginer*************************/

    /**************Callup*************************/
    public void setCallupProxy(ICallupProxy callupProxy) {
        this.callupProxy = callupProxy;
    }


    /**************END Callup*************************/

    /**************Pay*************************/

    public IPayProxy getPayProxy() {
        return payProxy;
    }

    public void setPayProxy(IPayProxy payProxy) {
        this.payProxy = payProxy;
    }

    /**************END Pay*************************/

    /**************Callup*************************/

    public ICallupProxy getCallupProxy() {
        return callupProxy;
    }

    /**************END Callup*************************/

    /**************ISetting*************************/

    public void setSettingProxy(ISettingProxy settingProxy) {
        this.settingProxy = settingProxy;
    }

    public ISettingProxy getSettingProxy() {
        return settingProxy;
    }

    /**************END ISetting*************************/

    /**************IMap*************************/

    public void setMapProxy(IMapProxy mapProxy) {
        this.mapProxy = mapProxy;
    }

    public IMapProxy getMapProxy() {
        return mapProxy;
    }

    /**************END IMap*************************/

    public interface IEmuiProxy {
        /**
         * Both methods return void, so callers get no result back from these checks.
         */
        void isConnectHWClient();

        void isUpdateHWPush(Context context);
    }

    public interface ISettingProxy {
        /**
         * Each Intent getter builds an Intent from the given Context for the caller to start.
         * startHelpCenterDetail starts the screen itself.
         */
        Intent getGuideIntent(Context context);

        Intent getHelpCenterIntent(Context context);

        /**
         * Opens the detail entry selected by wendaId within the given category.
         */
        void startHelpCenterDetail(Context context, int wendaId, String category);

        Intent getFeedbackIntent(Context context);

        Intent getAboutUsIntent(Context context);

        void initKF5UiConfig(Context context);
    }


    public interface IPayProxy {
        /**
         * Starts the SIM payment flow for the given GSMInfoEntity.
         */
        void startPaySim(Context context, GSMInfoEntity entity);

        /**
         * Shows the given error message in the pay flow.
         */
        void startPayError(Context context, String errorMessage);

        void startPaySubmit(Context context);
    }

    public interface ICallupProxy {
        /**
         * Both methods start a screen for the package with the given id; startCallMe also gets the
         * package name and doctor phone.
         */
        void startMyCall(Context context, long packageId);

        void startCallMe(Context context, long packageId, String packageName, String doctorPhone);
    }

    public interface IFCMProxy {
        void initFcm();

        /**
         * Returns the token as a String; implementations decide what it is when FCM has not
         * started.
         */
        String getToken();
    }

    public interface IMapProxy {
        /**
         * Returns an Intent for the map screen, or whatever the implementation supplies.
         */
        Intent getMapActivity(Context context);

        /**
         * Gives the shared GeofenceOperater that geofence code obtains through this proxy.
         */
        GeofenceOperater getAmapGeofenceOperaterInstance();

    }
}
