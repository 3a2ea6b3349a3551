/*
 * Holder of one constant for the geofence package; it has no behaviour.
 */
package com.jalrafen.sdk.support.maps.geofence;

public class GeofenceContents {
    /** 离开围栏提醒通知的 PendingIntent 请求码 */
    public static final int NOTIFICATION__REQUEST_CODE = 0x6f0;
}
