/*
 * Keeps geofence tracking alive as an IntentService, with one intent held open by a polling loop.
 * onCreate gets a geofence operator from the map proxy, starts location on it, gives it to the
 * shared maps location manager and adds every stored box geofence as an alert. onDestroy reverses
 * this. The static mIsRunning flag and the volatile mDestroyed field together decide when the
 * worker loop ends. While the service is registered on the event bus, device connection changes
 * drain that device's geofence alert queue.
 */
package com.jalrafen.sdk.support.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxMapsLocationManager;
import com.jalrafen.sdk.support.data.db.struct.BoxGeofenceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.maps.geofence.GeofenceInfo;
import com.jalrafen.sdk.support.maps.geofence.GeofenceOperater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps geofence tracking alive: onCreate starts it, onDestroy stops it, and the single worker
 * thread stays in onHandleIntent until mIsRunning is cleared or the service is destroyed.
 */
public class LocationService extends IntentService {
    private final static String TAG = "[Maps]" + LocationService.class.getSimpleName();
    /**
     * Static, so it is shared across instances. startLocationService sets it true and
     * closeLocationService sets it false; the worker loop exits when it is false or when its own
     * service instance has been destroyed.
     */
    private static boolean mIsRunning = true;
    /**
     * Volatile because onDestroy writes it on the main thread and the worker thread in
     * onHandleIntent reads it.
     */
    private volatile boolean mDestroyed;
    /**
     * Stays null until initGeofenceOperater gets a non-null map proxy, and is set back to null in
     * stopGeofenceOperater.
     */
    private GeofenceOperater mGeofenceOperater;

    /**
     * Does nothing if an operator already exists. With a null map proxy the field stays null and
     * no geofences are added. Any exception is printed and swallowed. If the exception comes after
     * the field was assigned, the field stays set, so a later call will not retry, and only the
     * geofences before the failing one are registered.
     */
    private void initGeofenceOperater() {
        if (mGeofenceOperater == null) {
            try {
                InnerProxy.IMapProxy mapProxy = BaseApplication.app.getInnerProxy().getMapProxy();
                if (null != mapProxy) {
                    mGeofenceOperater = mapProxy.getAmapGeofenceOperaterInstance();
                    mGeofenceOperater.startLocation(this);
                    // Publishes the operator on the shared maps location manager, and
                    // stopGeofenceOperater clears it there with null.
                    BaseApplication.mQQCore.mMemoBoxMapsLocationManager.setGeofenceOperater(mGeofenceOperater);
                    List<BoxGeofenceEntity> lstAllGeofence = BaseApplication.mQQCore.mMemoBoxMapsLocationManager.getAllBoxGeofence();
                    if (lstAllGeofence != null && !lstAllGeofence.isEmpty()) {
                        // Each stored BoxGeofenceEntity is copied into a new GeofenceInfo before
                        // being added as an alert.
                        for (int i = 0; i < lstAllGeofence.size(); i++) {
                            BoxGeofenceEntity geofenceEntity = lstAllGeofence.get(i);
                            GeofenceInfo geofenceInfo = new GeofenceInfo();
                            geofenceInfo.fromBoxGeofenceEntity(geofenceEntity);
                            mGeofenceOperater.addGeoFenceAlert(geofenceInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the manager's reference first, even when no operator was ever created. It then stops
     * location and drops the field, so a later initGeofenceOperater builds a new operator.
     */
    private void stopGeofenceOperater() {
        BaseApplication.mQQCore.mMemoBoxMapsLocationManager.setGeofenceOperater(null);

        if (mGeofenceOperater != null) {
            mGeofenceOperater.stopLocation();
            mGeofenceOperater = null;
        }
    }

    public static void startLocationService(Context context) {
        // The flag is set before startService so that the loop this start begins keeps running.
        mIsRunning = true;

        Intent intent = new Intent();
        intent.setClass(context, LocationService.class);
        context.startService(intent);
    }

    public static void closeLocationService(Context context) {
        // Clearing the flag ends the worker loop within about a second. stopService also leads to
        // onDestroy, which ends the loop through mDestroyed.
        mIsRunning = false;

        Intent intent = new Intent();
        intent.setClass(context, LocationService.class);
        context.stopService(intent);
    }

    /**
     * 根据围栏启动service
     */
    public static void checkLocationService(Context context) {
        List<BoxGeofenceEntity> lstAllGeofence = BaseApplication.mQQCore.mMemoBoxMapsLocationManager.getAllBoxGeofence();
        // Starts only when at least one stored geofence exists and the account is logged in. A
        // null or empty list, or a logged-out state, closes the service instead.
        if (lstAllGeofence != null && !lstAllGeofence.isEmpty() && BaseApplication.mQQCore.mAccountManager.isHasLogin()) {
            startLocationService(context);
        } else {
            closeLocationService(context);
        }
    }

    public LocationService() {
        // The class name becomes the name of the IntentService worker thread.
        super(LocationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Polls once a second. An InterruptedException is printed and the loop carries on, so an
        // interrupt alone does not end it. Until this method returns, IntentService does not stop
        // itself, which keeps the geofence operator running.
        while (mIsRunning && !mDestroyed) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LogUtils.d(TAG, "onHandleIntent", "}");

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance. The bus registration here is paired with unregister in
        // onDestroy.
        initGeofenceOperater();
        EventBus.defaultBus().register(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The flag is set first so the worker loop can exit, then bus events are cut off before
        // the operator is stopped.
        mDestroyed = true;
        EventBus.defaultBus().unregister(this);
        stopGeofenceOperater();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtils.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        MemoBoxDeviceEntity device = event.getDevice();
        if (device.isConnected())
            checkExecGeofenceAlert(device, false, "Connected");
        else if (device.isDisconnected())
            checkExecGeofenceAlert(device, true, "Disconnected");
    }

    /**
     * Looks up the alert queue for the device id through the static getGeofenceAlertQueue, and a
     * null queue means nothing to do. isAlert decides only whether notifications are sent, never
     * whether entries are removed.
     */
    private void checkExecGeofenceAlert(MemoBoxDeviceEntity device, boolean isAlert, String log) {
        MemoBoxMapsLocationManager mapsLocationManager = BaseApplication.mQQCore.mMemoBoxMapsLocationManager;
        HashMap<String, GeofenceInfo> geofenceAlertQueue = MemoBoxMapsLocationManager.getGeofenceAlertQueue(device.getDeviceId());
        if (geofenceAlertQueue != null) {
            // iterate over a copy, entries are removed from the queue inside the loop
            for (GeofenceInfo info : new ArrayList<GeofenceInfo>(geofenceAlertQueue.values())) {
                if (isAlert)
                    BaseApplication.mQQCore.mMemoBoxMapsLocationManager.sendNotification(this, info, info.requestId);// 如果设备断开连接发送通知

                // Entries are removed whether or not a notification went out, so each queued alert
                // is handled at most once per connection change.
                geofenceAlertQueue.remove(info.requestId);
            }
        }
    }

}
