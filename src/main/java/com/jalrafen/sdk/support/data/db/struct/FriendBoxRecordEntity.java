/*
 * Database row for a record from a friend's box, unique by uid and milli_time with REPLACE as the
 * conflict clause. It carries the same record fields as BoxRecordEntity, minus op and the upload
 * bookkeeping. saveToDB inserts one row, and clearTable empties the table named by the class's
 * simple name.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "uid,milli_time")
public class FriendBoxRecordEntity extends Entity {
    public static ParcelableObject.CreatorImpl<FriendBoxRecordEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(FriendBoxRecordEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    public long uid;
    public long milli_time;
    public int display_time;
    public int action;

    public long update_time;
    public int rtime;                                       // 条目是否从服务器下载下来，是为0，否为设备
    public String desc;                                         // RecordDescription.description
    public String box_name;
    public String ble_address;                              //   box_mac
    // 以下对应的pb组件
    public byte alarm[];
    public byte data[];
    public byte detail[];                                       // RecordDetail

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }
    /**
     * The BLE address serves as the device id here too.
     */
    public String getDeviceId() {
        return ble_address;
    }
    /**
     * Removes every row in the table, not just one friend's records.
     */
    public static void clearTable() {
        BaseApplication.mQQCore.mDBDataController.clearData(FriendBoxRecordEntity.class.getSimpleName());
    }

}
