/*
 * Database row for one box record, unique by uid and milli_time with REPLACE as the conflict
 * clause. It holds raw protobuf bytes for the alarm, data and detail parts alongside upload
 * bookkeeping. The static helpers delete rows by op value through the shared controller and name
 * the table by the class's simple name, so renaming the class changes which table they target.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

import java.util.Arrays;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "uid,milli_time")
public class BoxRecordEntity extends Entity {
    public static ParcelableObject.CreatorImpl<BoxRecordEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(BoxRecordEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    /**
     * Deletes every row with op 1, whatever its upload state.
     */
    public static void cleanData() {
        String where = "op=?";
        String[] whereArgs = {String.valueOf(1)};

        String tableName = BoxRecordEntity.class.getSimpleName();
        BaseApplication.mQQCore.mDBDataController.deleteData(tableName, where, whereArgs);
    }

    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }

    /**
     * Same shape as cleanData, but matches op 255.
     */
    public static void clearUnsureRecord() {

        String where = "op=?";
        String[] whereArgs = {String.valueOf(255)};

        String tableName = BoxRecordEntity.class.getSimpleName();
        BaseApplication.mQQCore.mDBDataController.deleteData(tableName, where, whereArgs);
    }

    /**
     * Narrower than cleanData: removes only op 1 rows that also have is_upload_completed equal to
     * 1, and leaves op 1 rows that have not finished uploading.
     */
    public static void clearDeleteRecordCompleted() {
        String where = "op=? and is_upload_completed=?";
        String[] whereArgs = {String.valueOf(1), String.valueOf(1)};
        String tableName = BoxRecordEntity.class.getSimpleName();
        BaseApplication.mQQCore.mDBDataController.deleteData(tableName, where, whereArgs);
    }

    public long uid;
    public long milli_time;
    public int display_time;
    public int action;
    public int op;
    public long update_time;
    /**
     * Stays 0 until set; clearDeleteRecordCompleted matches on the value 1.
     */
    public int is_upload_completed = 0;                    // 条目是否已经上传成功
    public int last_upload_time = 0;                       // 条目最后尝试上传的时间，秒
    public int rtime = 0;                                       // 条目是否从服务器下载下来，是为0，否为设备
    public String desc;                                         // RecordDescription.description
    public String box_name;
    public String ble_address;                              //   box_mac
    // 以下对应的pb组件
    public byte alarm[];
    public byte data[];
    public byte detail[];                                       // RecordDetail

    /**
     * The BLE address doubles as the device id.
     */
    public String getDeviceId() {
        return ble_address;
    }

    /**
     * The byte arrays print their full contents through Arrays.toString, so large payloads give
     * long output.
     */
    @Override
    public String toString() {
        return "BoxRecordEntity{" +
                "uid=" + uid +
                ", milli_time=" + milli_time +
                ", display_time=" + display_time +
                ", action=" + action +
                ", op=" + op +
                ", update_time=" + update_time +
                ", is_upload_completed=" + is_upload_completed +
                ", last_upload_time=" + last_upload_time +
                ", rtime=" + rtime +
                ", desc='" + desc + '\'' +
                ", box_name='" + box_name + '\'' +
                ", ble_address='" + ble_address + '\'' +
                ", alarm=" + Arrays.toString(alarm) +
                ", data=" + Arrays.toString(data) +
                ", detail=" + Arrays.toString(detail) +
                '}';
    }
}
