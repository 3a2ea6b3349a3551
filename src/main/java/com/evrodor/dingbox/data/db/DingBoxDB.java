/*
 * Owns the single SQLiteOpenHelper connection to the DingBoxDB database, along with the table and
 * column names the controllers share. Controllers get it through getInstance and call getDatabase
 * while holding lock, which reopens the handle when it is null or closed. The helper creates five
 * tables on first open. On upgrade it drops them and creates them again, so their rows are lost.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DingBoxDB {

    private static final String TAG = DingBoxDB.class.getSimpleName();
    /**
     * The monitor the controllers' data methods synchronize on, so getDatabase's check-and-reopen
     * and each statement run one caller at a time.
     */
    public static final Object lock = new Object();

    private static DingBoxDB sInstance;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * If the first open throws, database can stay null; getDatabase then opens it on first use.
     */
    public DingBoxDB(Context context) {
        dbHelper = new DatabaseHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Throwable e) {
            try {
                Thread.sleep(1000);
            } catch (Throwable throwable) {
                database = dbHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Not synchronized itself; callers hold lock. A null or closed handle is replaced with a new
     * getWritableDatabase result, so a handle closed by an earlier call is reopened.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        } else if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }


    /**
     * Synchronized so concurrent first calls build one instance; a non-Application context is
     * swapped for its application context.
     */
    public static synchronized DingBoxDB getInstance(Context context) {
        if (sInstance == null) {
            if (context instanceof Application) {
                sInstance = new DingBoxDB(context);
            } else {
                sInstance = new DingBoxDB(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private static final String DB_NAME = "DingBoxDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the tables.
     */
    private static final int DB_VERSION = 8;

    public static final String TAB_NAME_BOXBIND = "tab_dingbox";

    public static final String TAB_NAME_BOXINFO = "tab_deviceinfo";
    public static final String COL_BOXINFO_PID = "pid";
    public static final String COL_BOXINFO_VID = "vid";
    public static final String COL_BOXINFO_HWID = "hwid";
    public static final String COL_BOXINFO_FIRMWAREVERSION = "firmwareVersion";
    public static final String COL_BOXINFO_PROTOCALVERSION = "protocalVersion";
    public static final String COL_BOXINFO_HARDWAREVERSION = "hardwareVersion";
    public static final String COL_BOXINFO_ISBINDING = "isBinding";
    public static final String COL_BOXINFO_AUDIO_SWITCHER = "audioSwitcher";
    public static final String COL_BOXINFO_NORMAL_INTERVAL = "normalInterval";
    public static final String COL_BOXINFO_EARLY_TIME = "earlyTime";
    public static final String COL_BOXINFO_DELAY_TIME = "delayTime";
    public static final String COL_BOXINFO_ADVANCED_TIME = "advancedTime";

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            Log.d(TAG, "onCreate: " + PlanDBController.getCreateTableSql());
            Log.d(TAG, "onCreate: " + MedicineDBController.getCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion:" + oldVersion + "-newVersion:" + newVersion);
            // Dropping must come first: the device-info and medicine create statements lack IF NOT
            // EXISTS and would fail on a table that still exists.
            dropOldTables(db, oldVersion);
            createTables(db);
        }

        /**
         * 升级填写每个版本要删除的表
         *
         * @param db  数据库
         * @param oldVersion oldVersion
         */
        private void dropOldTables(SQLiteDatabase db, int oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TAB_NAME_BOXBIND);
            db.execSQL("DROP TABLE IF EXISTS tab_plan");
            db.execSQL("DROP TABLE IF EXISTS tab_record");
            db.execSQL("DROP TABLE IF EXISTS " + TAB_NAME_BOXINFO);
            // Example: an upgrade from 7 to 8 drops all five tables; an upgrade from 6 does not
            // drop the medicine table.
            if (oldVersion >= 7) {
                db.execSQL("DROP TABLE IF EXISTS tab_medicine");
            }
        }
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(BoxDBController.getCreateTableSql());
        db.execSQL(PlanDBController.getCreateTableSql());
        db.execSQL(RecordDBController.getCreateSql());
        db.execSQL(DeviceInfoDBController.getCreateTableSql());
        db.execSQL(MedicineDBController.getCreateTableSql());
    }
}
