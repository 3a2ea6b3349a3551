/*
 * Keeps one history row per pill, keyed by pillId with REPLACE as the conflict clause. clone
 * copies the pill fields from a BoxAlarmDescEntity, and cloneBoxAlarmDescEntity rebuilds one from
 * this row. removeToDB deletes the row through the controller's drug history call, using pillId.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "pillId")
public class BoxAlarmDescHistoryEntity extends Entity {

    public static ParcelableObject.CreatorImpl<BoxAlarmDescHistoryEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(BoxAlarmDescHistoryEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    @unique
    public int pillId;

    public String desc;
    public String image_format;
    public byte thumbnail_md5[];
    public byte image_md5[];
    public String thumbnail_format;
    public String pillName;


    /**
     * Leaves out the alarm-specific data: alarm_id, pills_num and the image and thumbnail URLs.
     * The md5 arrays are shared by reference.
     */
    public void clone(BoxAlarmDescEntity entity) {
        pillId = entity.pillId;
        desc = entity.desc;
        image_format = entity.image_format;
        image_md5 = entity.image_md5;
        thumbnail_format = entity.thumbnail_format;
        thumbnail_md5 = entity.thumbnail_md5;
        pillName=entity.pillName;
    }

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }

    public void removeToDB(){
        BaseApplication.mQQCore.mDBDataController.delDrugHistory(pillId);
    }

    /**
     * The result has alarm_id 0 and a dose of 1. pillId is copied rather than rebuilt, so it holds
     * whatever value was stored here.
     */
    public BoxAlarmDescEntity  cloneBoxAlarmDescEntity(){
        BoxAlarmDescEntity result = new BoxAlarmDescEntity();
        result.pillId = pillId;
        result.desc= desc;
        result.image_format=image_format;
        result.image_md5=image_md5;
        result.thumbnail_format=thumbnail_format;
        result.thumbnail_md5=thumbnail_md5;
        result.pills_num=1;
        result.pillName=pillName;

        return  result;
    }



}
