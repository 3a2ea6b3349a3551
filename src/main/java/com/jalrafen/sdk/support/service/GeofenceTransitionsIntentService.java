/*
 * Handles a geofence exit on the IntentService worker thread. It reads the request id extra, looks
 * the fence up in the maps location manager, and then either notifies at once or queues the fence,
 * depending on whether the box is connected. Without an intent or without the core object, the
 * event is dropped.
 */
package com.jalrafen.sdk.support.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxMapsLocationManager;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.maps.geofence.GeofenceInfo;

/**
 * 围栏触发（离开）：药盒已断开则立即提醒，否则放入该药盒的待提醒队列，
 * 由 LocationService 在药盒断开时提醒。
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    public GeofenceTransitionsIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || BaseApplication.mQQCore == null) {
            return;
        }
        String requestId = intent.getStringExtra(BundleKeys.Geofence.GEOFENCE__REQUEST_ID);
        MemoBoxMapsLocationManager manager = BaseApplication.mQQCore.mMemoBoxMapsLocationManager;
        GeofenceInfo geofence = manager.findGeofence(requestId);
        LogUtils.i(TAG, "onHandleIntent: " + requestId + " -> " + geofence);
        // An unknown request id ends here, with neither a notification nor a queue entry.
        if (geofence == null) {
            return;
        }
        MemoBoxDeviceEntity device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(geofence.deviceId);
        // A device that the device manager does not know counts as connected here, so its fence is
        // queued rather than notified.
        if (device != null && device.isDisconnected()) {
            manager.sendNotification(this, geofence, geofence.name);
        } else {
            MemoBoxMapsLocationManager.addToGeofenceAlertQueue(geofence);
        }
    }
}
