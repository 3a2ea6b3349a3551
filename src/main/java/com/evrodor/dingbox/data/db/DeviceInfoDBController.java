/*
 * Saves, changes, reads and clears per-box configuration rows in the device-info table, mapping
 * BoxConfigInfo fields to columns and back, with hwid as the row key. One instance reaches the
 * database through the shared DingBoxDB. insert, update, updateFirmwareVersion, findByHwid and
 * deleteAll each hold DingBoxDB.lock for their whole body, fetch the database, run one statement
 * and hand the handle to closeDatabase in a finally block. Failures go to handleException and come
 * back as -1, or as null for findByHwid.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.data.db.base.BaseDBController;

public class DeviceInfoDBController extends BaseDBController {

    private static DeviceInfoDBController sInstance;
    private DingBoxDB dingBoxDB;

    /**
     * Run by DingBoxDB.createTables. hwid is unique, which is why insert rejects a second row for
     * the same box and why update and findByHwid can treat it as the key.
     */
    public static final String getCreateTableSql() {
        return "create table " + DingBoxDB.TAB_NAME_BOXINFO + "(" + DingBoxDB.COL_BOXINFO_HWID
                + " text unique,"
                + DingBoxDB.COL_BOXINFO_PID + " integer,"
                + DingBoxDB.COL_BOXINFO_VID + " integer,"
                + DingBoxDB.COL_BOXINFO_FIRMWAREVERSION + " integer,"
                + DingBoxDB.COL_BOXINFO_PROTOCALVERSION + " integer,"
                + DingBoxDB.COL_BOXINFO_HARDWAREVERSION + " integer,"
                + DingBoxDB.COL_BOXINFO_ISBINDING + " text,"
                + DingBoxDB.COL_BOXINFO_AUDIO_SWITCHER + " integer,"
                + DingBoxDB.COL_BOXINFO_NORMAL_INTERVAL + " integer,"
                + DingBoxDB.COL_BOXINFO_EARLY_TIME + " integer,"
                + DingBoxDB.COL_BOXINFO_DELAY_TIME + " integer,"
                + DingBoxDB.COL_BOXINFO_ADVANCED_TIME + " integer)";
    }

    /**
     * Creates the single instance on first use; a non-Application context is swapped for its
     * application context before it reaches DingBoxDB.
     */
    public static DeviceInfoDBController getInstance(Context context) {
        if (sInstance == null) {
            if (context instanceof Application) {
                sInstance = new DeviceInfoDBController(context);
            } else {
                sInstance = new DeviceInfoDBController(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private DeviceInfoDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }

    public long insert(BoxConfigInfo boxConfigInfo) {
        // DingBoxDB.lock is one static object shared with the other controllers, so no other
        // locked caller can use the same database handle until this call has passed it to
        // closeDatabase.
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            try {
                database = dingBoxDB.getDatabase();
                ContentValues contentValues = new ContentValues();
                // All columns are written; SQLiteDatabase.insert returns the new row ID, or -1
                // when the row is rejected, for example when the unique hwid already exists.
                contentValues.put(DingBoxDB.COL_BOXINFO_HWID, boxConfigInfo.getHwid());
                contentValues.put(DingBoxDB.COL_BOXINFO_PID, boxConfigInfo.getPid());
                contentValues.put(DingBoxDB.COL_BOXINFO_VID, boxConfigInfo.getVid());
                contentValues.put(DingBoxDB.COL_BOXINFO_FIRMWAREVERSION, boxConfigInfo.getFirmwareVersion());
                contentValues.put(DingBoxDB.COL_BOXINFO_PROTOCALVERSION, boxConfigInfo.getProtocolVersion());
                contentValues.put(DingBoxDB.COL_BOXINFO_HARDWAREVERSION, boxConfigInfo.getHardwareVersion());
                contentValues.put(DingBoxDB.COL_BOXINFO_ISBINDING, boxConfigInfo.getBindingFlag());
                contentValues.put(DingBoxDB.COL_BOXINFO_AUDIO_SWITCHER, boxConfigInfo.getAudioSwitcher());
                contentValues.put(DingBoxDB.COL_BOXINFO_NORMAL_INTERVAL, boxConfigInfo.getNormalInterval());
                contentValues.put(DingBoxDB.COL_BOXINFO_EARLY_TIME, boxConfigInfo.getEarlyTime());
                contentValues.put(DingBoxDB.COL_BOXINFO_DELAY_TIME, boxConfigInfo.getDelayTime());
                // The remind interval is stored in the advanced-time column; update and findByHwid
                // use the same mapping.
                contentValues.put(DingBoxDB.COL_BOXINFO_ADVANCED_TIME, boxConfigInfo.getRemindInterval());
                return database.insert(DingBoxDB.TAB_NAME_BOXINFO, null, contentValues);
            } catch (Exception e) {
                handleException(e);
                return -1;
            } finally {
                closeDatabase(database);
            }
        }
    }

    /**
     * Partial update of the row with this hwid: a numeric field of -1, or an empty or null binding
     * flag, means unset and leaves that column unchanged. Example: hwid set, firmware version 5,
     * every other numeric field -1 and no binding flag changes only firmwareVersion. Returns the
     * rows changed, which is 0 when the hwid is absent and at most 1 since hwid is unique, or -1
     * after an exception.
     */
    public int update(BoxConfigInfo boxConfigInfo) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            try {
                database = dingBoxDB.getDatabase();
                ContentValues contentValues = new ContentValues();
                if (boxConfigInfo.getPid() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_PID, boxConfigInfo.getPid());
                }
                if (boxConfigInfo.getVid() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_VID, boxConfigInfo.getVid());
                }
                if (boxConfigInfo.getFirmwareVersion() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_FIRMWAREVERSION, boxConfigInfo.getFirmwareVersion());
                }
                if (boxConfigInfo.getProtocolVersion() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_PROTOCALVERSION, boxConfigInfo.getProtocolVersion());
                }
                if (boxConfigInfo.getHardwareVersion() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_HARDWAREVERSION, boxConfigInfo.getHardwareVersion());
                }
                // TextUtils.isEmpty counts null and "" alike, so this method can never set the
                // flag to an empty value.
                if (!TextUtils.isEmpty(boxConfigInfo.getBindingFlag())) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_ISBINDING, boxConfigInfo.getBindingFlag());
                }
                if (boxConfigInfo.getAudioSwitcher() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_AUDIO_SWITCHER, boxConfigInfo.getAudioSwitcher());
                }
                if (boxConfigInfo.getNormalInterval() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_NORMAL_INTERVAL, boxConfigInfo.getNormalInterval());
                }
                if (boxConfigInfo.getEarlyTime() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_EARLY_TIME, boxConfigInfo.getEarlyTime());
                }
                if (boxConfigInfo.getDelayTime() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_DELAY_TIME, boxConfigInfo.getDelayTime());
                }
                if (boxConfigInfo.getRemindInterval() != -1) {
                    contentValues.put(DingBoxDB.COL_BOXINFO_ADVANCED_TIME, boxConfigInfo.getRemindInterval());
                }
                // If every field was unset, ContentValues is empty and SQLiteDatabase.update
                // throws IllegalArgumentException, so the method returns -1.
                return database.update(DingBoxDB.TAB_NAME_BOXINFO, contentValues,
                        DingBoxDB.COL_BOXINFO_HWID + " = ? ", new String[]{boxConfigInfo.getHwid()});
            } catch (Exception e) {
                handleException(e);
                return -1;
            } finally {
                closeDatabase(database);
            }
        }
    }

    /**
     * Changes only firmwareVersion for the given hwid and returns the rows changed. The string
     * goes into an integer column, where SQLite's integer affinity stores numeric text such as
     * "12" as the number 12.
     */
    public int updateFirmwareVersion(String boxFirmwareVersion, String boxHwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            try {
                database = dingBoxDB.getDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(DingBoxDB.COL_BOXINFO_FIRMWAREVERSION, boxFirmwareVersion);
                return database.update(DingBoxDB.TAB_NAME_BOXINFO, contentValues,
                        DingBoxDB.COL_BOXINFO_HWID + " = ? ", new String[]{boxHwid});
            } catch (Exception e) {
                handleException(e);
                return -1;
            } finally {
                closeDatabase(database);
            }
        }
    }

    /**
     * Builds a BoxConfigInfo from the first row with this hwid, taking hwid from the argument
     * rather than the cursor. The object is only created after moveToFirst succeeds, so no match,
     * a null boxHWID (the query throws on a null bind argument) or an error before a row is found
     * all return null.
     */
    public BoxConfigInfo findByHwid(String boxHWID) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            BoxConfigInfo boxConfigInfo = null;
            try {
                database = dingBoxDB.getDatabase();
                cursor = database.query(getTableName(), null,
                        DingBoxDB.COL_BOXINFO_HWID + " = ? ",
                        new String[]{boxHWID}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        boxConfigInfo = new BoxConfigInfo();
                        boxConfigInfo.setHwid(boxHWID);
                        boxConfigInfo.setPid(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_PID)));
                        boxConfigInfo.setVid(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_VID)));
                        boxConfigInfo.setFirmwareVersion(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_FIRMWAREVERSION)));
                        boxConfigInfo.setProtocolVersion(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_PROTOCALVERSION)));
                        boxConfigInfo.setHardwareVersion(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_HARDWAREVERSION)));
                        boxConfigInfo.setBindingFlag(cursor.getString(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_ISBINDING)));
                        boxConfigInfo.setAudioSwitcher(cursor.getInt(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_AUDIO_SWITCHER)));
                        boxConfigInfo.setNormalInterval(cursor.getInt(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_NORMAL_INTERVAL)));
                        boxConfigInfo.setEarlyTime(cursor.getInt(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_EARLY_TIME)));
                        boxConfigInfo.setDelayTime(cursor.getInt(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_DELAY_TIME)));
                        boxConfigInfo.setRemindInterval(cursor.getInt(cursor.getColumnIndex(DingBoxDB.COL_BOXINFO_ADVANCED_TIME)));
                    }
                }
            } catch (Throwable e) {
                handleException(e);
            } finally {
                closeCursor(cursor);
                closeDatabase(database);
            }
            return boxConfigInfo;
        }
    }

    /**
     * A null where clause removes every row in the table; -1 comes back only after an exception.
     */
    public int deleteAll() {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            try {
                database = dingBoxDB.getDatabase();
                return database.delete(getTableName(), null, null);
            } catch (Exception e) {
                handleException(e);
                return -1;
            } finally {
                closeDatabase(database);
            }
        }
    }

    /**
     * Used by findByHwid and deleteAll; returns the same constant that insert and the update
     * methods name directly.
     */
    @Override
    protected String getTableName() {
        return DingBoxDB.TAB_NAME_BOXINFO;
    }

    // Errors are ignored.
    public void handleException(Throwable e) {
    }
}
