/*
 * Database row for one detail event of a box record: an action time, a detail type, an alarm_id
 * and a long of extra data. It declares no unique constraint, and saveToDB passes it to the shared
 * controller.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;

public class BoxRecordDetailEntity extends Entity {

    public static ParcelableObject.CreatorImpl<BoxRecordDetailEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(BoxRecordDetailEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    public int action_time;
    public int detail_type;
    public int alarm_id;
    public long extra_data;

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);
    }

}
