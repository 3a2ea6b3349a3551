/*
 * Database row for a named geofence given by longitude, latitude and radius, together with a
 * bleAddress and a ctime. Rows are unique by requestId with REPLACE as the conflict clause, and
 * saveToDB hands the row to the shared database controller.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "requestId")
public class BoxGeofenceEntity extends Entity {

    public static ParcelableObject.CreatorImpl<BoxGeofenceEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(BoxGeofenceEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    public String name;
    public String requestId;
    public int ctime;
    public int longitude;
    public int latitude;
    public float radius;
    public String bleAddress;

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);
    }

}
