/*
 * Four operations: add or remove the exit alert for one GeofenceInfo, and start or stop location
 * updates, of which only startLocation needs a Context.
 */
package com.jalrafen.sdk.support.maps.geofence;

import android.content.Context;

/**
 * 宿主地图 SDK 提供的围栏操作（InnerProxy.IMapProxy.getAmapGeofenceOperaterInstance）
 */
public interface GeofenceOperater {
    void addGeoFenceAlert(GeofenceInfo geofenceInfo);

    void removeGeoFenceAlert(GeofenceInfo geofenceInfo);

    void startLocation(Context context);

    void stopLocation();
}
