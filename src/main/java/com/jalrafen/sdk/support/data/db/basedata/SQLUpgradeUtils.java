/*
 * Holds the ALTER TABLE statements that add columns during upgrades, each named after its schema
 * version, and a check for whether a column already exists. onUpgrade runs the check before each
 * statement, because SQLite rejects adding a column that is already there.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class SQLUpgradeUtils {


    /**
     * These column names are shared by the ALTER statements and the existence checks, so both use
     * identical text.
     */
    public class Column {

        public static final String IS_SYNC_TO_DEVICE = "is_sync_to_device";
        public static final String SUPERVISED_STATUS = "supervised_status";
        public static final String BATTERYVOL = "batteryVol";
        public static final String LAST_SYNC_DEVICE_STATUS_TIME = "last_sync_device_status_time";
        public static final  String  WRITEKEY="writeKey";
        public static final  String  DEVICETYPE="deviceType";
        public static final  String  EXTRAJSON="extraJson";

    }
    /**
     * Table names come from throwaway entity instances that are built once, when this class is
     * first loaded.
     */
    public static final String V3_ALARM_ADD_is_sync_to_device = "ALTER TABLE " + new BoxAlarmEntity().getTableName() + " ADD COLUMN " + Column.IS_SYNC_TO_DEVICE + " INTEGER ";

    public static final String V2_FRIEND_INFO_ADD_STATUE = "ALTER TABLE " + new FriendInfoEntity().getTableName() + " ADD COLUMN " + Column.SUPERVISED_STATUS + " INTEGER ";

    public static final String V4_DEVICE_ADD_batteryVol = "ALTER TABLE " + new MemoBoxDeviceEntity().getTableName() + " ADD COLUMN " + Column.BATTERYVOL + " INTEGER ";

    /**
     * Columns added with DEFAULT 0 give existing rows 0; columns without a default, such as
     * batteryVol, start as NULL.
     */
    public static final String V5_UPDATE_DEVICE_INFO_TIME = "ALTER TABLE " + new MemoBoxDeviceEntity().getTableName() + " ADD COLUMN " + Column.LAST_SYNC_DEVICE_STATUS_TIME + " INTEGER DEFAULT 0";

    public static final  String V6_UPDATE_DEVICE_WRITEKEY="ALTER TABLE " + new MemoBoxDeviceEntity().getTableName() + " ADD COLUMN " + Column.WRITEKEY + " INTEGER DEFAULT 0";
    public static final  String V6_UPDATE_DEVICE_TYPE="ALTER TABLE " + new MemoBoxDeviceEntity().getTableName() + " ADD COLUMN " + Column.DEVICETYPE + " INTEGER DEFAULT 0";
    public static final  String V6_UPDATE_DEVICE_EXTRAJSON="ALTER TABLE " + new MemoBoxDeviceEntity().getTableName() + " ADD COLUMN " + Column.EXTRAJSON + " TEXT ";





    public static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // sqlite_master keeps each table's CREATE text, and LIKE with %column% is a substring
            // test on that text, case-insensitive for ASCII letters.
            String sql = "select * from sqlite_master where name = ? and sql like ?";
            cursor = db.rawQuery(sql, new String[]{tableName, "%" + columnName + "%"});
            // moveToFirst is true only when a matching row exists; on an exception the result
            // stays false and the finally block still closes the cursor.
            result = null != cursor && cursor.moveToFirst();

            return result;
        } catch (Exception e) {
            LogUtils.e("SQLUpgradeUtils", "checkColumnExists..." + e.getMessage());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
