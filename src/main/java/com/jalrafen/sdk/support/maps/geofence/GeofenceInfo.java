/*
 * In-memory form of a pill-box geofence that converts to and from the database entity. Coordinates
 * are divided by a million on load and multiplied and rounded on save, so a round trip can move a
 * value by up to half a micro-degree. status has no column in the entity and lives only in memory.
 * Equality and hashing use only requestId and deviceId, so two objects for the same fence are
 * equal whatever their coordinates or status. Deletes address the table by the entity's simple
 * class name.
 */
package com.jalrafen.sdk.support.maps.geofence;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.BoxGeofenceEntity;

/**
 * 药盒的一个位置围栏（离开时提醒）。数据库中经纬度以百万分之一度的整数保存。
 */
public class GeofenceInfo {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_ADDED = 1;

    /**
     * One factor serves both directions: it divides on load and multiplies on save.
     */
    private static final double COORDINATE_SCALE = 1e6;

    public String requestId;
    public String deviceId;
    public String name;
    public double latitude;
    public double longitude;
    public float radius;
    public int ctime;
    /** 围栏提醒是否已在地图 SDK 中注册 */
    public int status = STATUS_NONE;

    public void fromBoxGeofenceEntity(BoxGeofenceEntity entity) {
        requestId = entity.requestId;
        deviceId = entity.bleAddress;
        name = entity.name;
        // Example: a stored value of 39904200 loads as 39.9042.
        latitude = entity.latitude / COORDINATE_SCALE;
        longitude = entity.longitude / COORDINATE_SCALE;
        radius = entity.radius;
        ctime = entity.ctime;
    }

    public BoxGeofenceEntity toBoxGeofenceEntity() {
        BoxGeofenceEntity entity = new BoxGeofenceEntity();
        entity.requestId = requestId;
        entity.bleAddress = deviceId;
        entity.name = name;
        // Math.round gives a long, which is then cast to int; e.g. 116.4074 saves as 116407400,
        // and even ±180 degrees (±180000000) fits in an int.
        entity.latitude = (int) Math.round(latitude * COORDINATE_SCALE);
        entity.longitude = (int) Math.round(longitude * COORDINATE_SCALE);
        entity.radius = radius;
        entity.ctime = ctime;
        return entity;
    }

    public void saveToDB() {
        // Saves through a fresh entity, so status is not stored, while ctime is copied as it is.
        toBoxGeofenceEntity().saveToDB();
    }

    public void removeFromDB() {
        // Deletes every row that has this requestId.
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxGeofenceEntity.class.getSimpleName(),
                "requestId = ?", new String[]{requestId});
    }

    /**
     * Removes all geofence rows of one device, matched on the bleAddress column that holds
     * deviceId.
     */
    public static void deleteFromDB(String deviceId) {
        BaseApplication.mQQCore.mDBDataController.deleteData(BoxGeofenceEntity.class.getSimpleName(),
                "bleAddress = ?", new String[]{deviceId});
    }

    public boolean isAdded() {
        return status == STATUS_ADDED;
    }

    public void resetStatus() {
        status = STATUS_NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeofenceInfo)) return false;
        GeofenceInfo that = (GeofenceInfo) o;
        // Null-safe comparison of the two key fields only, the same fields that hashCode uses.
        return equalsText(requestId, that.requestId) && equalsText(deviceId, that.deviceId);
    }

    private static boolean equalsText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = requestId == null ? 0 : requestId.hashCode();
        // A null field counts as 0, so objects that are equal under equals, nulls included, get
        // the same hash.
        return 31 * result + (deviceId == null ? 0 : deviceId.hashCode());
    }

    @Override
    public String toString() {
        return "GeofenceInfo{requestId=" + requestId + ", deviceId=" + deviceId + ", name=" + name
                + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
                + ", status=" + status + '}';
    }
}
