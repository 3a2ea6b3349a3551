/*
 * Stores and reads medication-event rows in the SQLite table tab_record, with one row per planned
 * dose per box, each identified locally by an autoincrement clientId. A lazily created singleton
 * wraps the DingBoxDB helper. Each data method holds DingBoxDB.lock, opens the database through
 * the helper, runs its statements, and then hands the cursor and database to closeCursor and
 * closeDatabase in finally. Rows enter through insertRecords with the waiting-for-upload sync
 * flag, come back with their clientId from getUnsyncedRecords, and are then flagged by
 * updateRecords through that clientId. Failures go to handleError, after which the method returns
 * a fallback value: null, 0, -1 or the list built so far.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.db.base.BaseDBController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDBController extends BaseDBController {

    /**
     * The one shared controller. It is created on the first getInstance call and never replaced,
     * so a context passed to any later call has no effect.
     */
    private static RecordDBController instance;

    /**
     * Helper taken from DingBoxDB.getInstance. Every method gets its database from it.
     */
    private DingBoxDB dbHelper;

    /**
     * Lazily builds the singleton. The check-then-assign is not synchronized, unlike the data
     * methods, which all lock DingBoxDB.lock.
     */
    public static RecordDBController getInstance(Context applicationContext) {
        if (instance == null) {
            if (applicationContext instanceof Application) {
                instance = new RecordDBController(applicationContext);
            } else {
                // Converting to the application context keeps the long-lived singleton from
                // holding an Activity or Service context beyond that component's lifetime.
                applicationContext = applicationContext.getApplicationContext();
                instance = new RecordDBController(applicationContext);
            }
        }
        return instance;
    }

    /**
     * 新表tab_record
     */
    public static final String getCreateSql() {
        // The literal table name here must stay equal to getTableName, which every statement uses.
        // clientId is the only primary key, so mplanItemId and planTime may repeat across rows.
        // updateRecords and getPreviousRecord address rows by clientId for this reason.
        StringBuilder builder = new StringBuilder();
        builder.append("create table " + "tab_record" + "(");
        builder.append("mplanItemId" + " integer,");
        //序号作为本地唯一标识
        builder.append("clientId" + " integer primary key autoincrement,");
        //预计时间
        builder.append("planTime" + " integer,");
        //用药时间
        builder.append("medicationTime" + " integer,");
        //用药状态
        builder.append("medicationStatus" + " integer,");
        /**同步状态
         *  0未同步
         *  1已同步
         */
        builder.append("tongBuStatus" + " integer,");
        //盒子id
        builder.append("hwid" + " text)");
        return builder.toString();
    }

    @Override
    public String getTableName() {
        return "tab_record";
    }


    /**
     * Private, so instances come only from getInstance.
     */
    private RecordDBController(Context applicationContext) {
        this.dbHelper = DingBoxDB.getInstance(applicationContext);
    }


    /**
     * Inserts all records for one box inside a single transaction. Any clientId the records carry
     * is ignored, so SQLite assigns a new one. Returns the new row ids in list order, and
     * db.insert puts -1 in a slot whose row it could not insert. Returns null if an exception is
     * thrown.
     */
    public long[] insertRecords(List<MedRecord> records, String hwid) {
        Log.e("RecordDBController", "insertRecords: pre" + records.size());
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                db.beginTransaction();
                int size = records.size();
                long[] result = new long[size];
                for (int i = 0; i < size; i++) {
                    MedRecord record = records.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("mplanItemId", record.getMplanItemId());
                    // Both times are stored as the integers MedRecord.parseTime gives for the
                    // record's strings, and readers turn them back with formatTime.
                    cv.put("planTime", MedRecord.parseTime(record.getPlanTime()));
                    cv.put("medicationTime", MedRecord.parseTime(record.getMedicationTime()));
                    cv.put("medicationStatus", record.getMedicationStatus());
                    // New rows get SYNC_STATUS_WAITUPLOAD whatever tongBuStatus the record object
                    // holds.
                    cv.put("tongBuStatus", MedRecord.SYNC_STATUS_WAITUPLOAD);
                    cv.put("hwid", hwid);
                    long id = db.insert(getTableName(), null, cv);
                    result[i] = id;
                }
                Log.e("RecordDBController", "insertRecords: result" + result.length);
                // Reached only after every row has been inserted. An exception skips it, and the
                // method returns null instead of the partial id array.
                db.setTransactionSuccessful();
                return result;
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                closeDatabase(db);
            }
            return null;
        }
    }

    /**
     * Deletes rows for hwid that are still at medicationStatus 0 and tongBuStatus 0 and whose
     * planTime is later than 30 minutes before now. Returns the number deleted, or 0 on error,
     * which looks the same as nothing matching.
     */
    public int deleteExpiredRecords(String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                db.beginTransaction();
                // The cutoff is in seconds. For example, with now at 1,000,000,000 ms, timeNow is
                // 1,000,000 and time is 998,200. A row with planTime 998,201 is then deleted,
                // while one at 998,200 is kept.
                long timeNow = ((new Date()).getTime()) / 1000;
                long time = timeNow - 30 * 60;
                String whereClause = "planTime" + " > ? and "
                        + "hwid" + " = ?" + " and " + "medicationStatus" + " = 0 and " + "tongBuStatus" + " = 0";
                String[] whereArgs = new String[]{String.valueOf(time), hwid};
                int result = db.delete(getTableName(), whereClause, whereArgs);
                db.setTransactionSuccessful();
                return result;
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                closeDatabase(db);
            }
            return 0;
        }
    }

    /**
     * 把每次请求成功的数据更新到数据库（clientId不为空）
     */
    public long[] updateRecords(List<MedRecord> records) {
        // Writes each record's medicationStatus into the row whose clientId equals record.getId(),
        // and sets tongBuStatus to SYNC_STATUS_UPLOADED, all in one transaction. Records must
        // therefore carry a clientId, which getUnsyncedRecords sets. Each result slot holds the
        // number of rows changed for that record, 0 when no row has that clientId, rather than a
        // row id. Returns null on error.
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                db.beginTransaction();
                int size = records.size();
                long[] result = new long[size];
                for (int i = 0; i < size; i++) {
                    MedRecord record = records.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("medicationStatus", record.getMedicationStatus());
                    cv.put("tongBuStatus", MedRecord.SYNC_STATUS_UPLOADED);
                    String whereClause = "clientId = ? ";
                    String[] whereArgs = new String[]{String.valueOf(record.getId())};
                    long id = db.update(getTableName(), cv, whereClause, whereArgs);
                    result[i] = id;
                }
                db.setTransactionSuccessful();
                return result;
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                closeDatabase(db);
            }
            return null;
        }
    }

    /**
     * Finds the row by hwid, planTime and mplanItemId rather than by clientId. planTime must be in
     * the same integer form that parseTime stored, because it is compared for equality. Resets
     * tongBuStatus to SYNC_STATUS_WAITUPLOAD so the change counts as not yet uploaded. Returns the
     * number of rows changed, or -1 on error, and runs outside a transaction.
     */
    public int updateRecord(int mplanItemId, int planTime, String hwid, MedRecord record) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put("medicationTime", MedRecord.parseTime(record.getMedicationTime()));
                cv.put("medicationStatus", record.getMedicationStatus());
                cv.put("tongBuStatus", MedRecord.SYNC_STATUS_WAITUPLOAD);
                String whereClause = "hwid" + " = ? and " + "planTime" + " = ? and " + "mplanItemId" + " = ? ";
                String[] whereArgs = new String[]{hwid, String.valueOf(planTime), String.valueOf(mplanItemId)};

                int id = db.update(getTableName(), cv, whereClause, whereArgs);

                return id;
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeDatabase(db);
            }
            return -1;
        }
    }

    /**
     * Returns every row for this box and plan item, or an empty list when none match, or null on
     * error. clientId is never read here, so these records lack the id that updateRecords and
     * getPreviousRecord rely on.
     */
    public List<MedRecord> getRecordsByPlanItemId(int planItemId, String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedRecord> records = new ArrayList<>();
            try {
                db = dbHelper.getDatabase();
                String selection = "hwid" + " = ? and " + "mplanItemId" + " = ? ";
                String[] selectionArgs = new String[]{hwid, String.valueOf(planItemId)};
                cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        MedRecord record = new MedRecord();
                        int mplanItemId = cursor.getInt(cursor.getColumnIndex("mplanItemId"));
                        int planTime = cursor.getInt(cursor.getColumnIndex("planTime"));
                        int medicationTime = cursor.getInt(cursor.getColumnIndex("medicationTime"));
                        int medicationStatus = cursor.getInt(cursor.getColumnIndex("medicationStatus"));
                        int tongbuStatus = cursor.getInt(cursor.getColumnIndex("tongBuStatus"));

                        record.setMplanItemId(mplanItemId);
                        record.setPlanTime(MedRecord.formatTime(planTime));
                        record.setMedicationTime(MedRecord.formatTime(medicationTime));
                        record.setMedicationStatus(medicationStatus);
                        record.setTongBuStatus(tongbuStatus);
                        records.add(record);
                    }
                }
                return records;
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return null;
        }
    }

    /**
     * Returns rows for hwid whose tongBuStatus equals syncStatus, leaving out any whose
     * medicationStatus is MedRecord.STATUS_UNKNOW. Unlike getRecordsByPlanItemId, it sets each
     * record's id from clientId so the records can go straight to updateRecords.
     */
    public List<MedRecord> getUnsyncedRecords(int syncStatus, String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedRecord> records = new ArrayList<>();
            try {
                db = dbHelper.getDatabase();
                String selection = "hwid" + " = ? and " + "tongBuStatus" + " = ? and " + "medicationStatus" + " != ? ";
                String[] selectionArgs = new String[]{hwid, String.valueOf(syncStatus), String.valueOf(MedRecord.STATUS_UNKNOW)};
                cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        MedRecord record = new MedRecord();
                        int id = cursor.getInt(cursor.getColumnIndex("clientId"));
                        int mplanItemId = cursor.getInt(cursor.getColumnIndex("mplanItemId"));
                        int planTime = cursor.getInt(cursor.getColumnIndex("planTime"));
                        int medicationTime = cursor.getInt(cursor.getColumnIndex("medicationTime"));
                        int medicationStatus = cursor.getInt(cursor.getColumnIndex("medicationStatus"));
                        int tongbuStatus = cursor.getInt(cursor.getColumnIndex("tongBuStatus"));

                        record.setId(id);
                        record.setMplanItemId(mplanItemId);
                        record.setPlanTime(MedRecord.formatTime(planTime));
                        record.setMedicationTime(MedRecord.formatTime(medicationTime));
                        record.setMedicationStatus(medicationStatus);
                        record.setTongBuStatus(tongbuStatus);
                        records.add(record);
                    }
                }
                return records;
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            // On error this returns the rows read before the failure rather than null, so callers
            // cannot tell a partial result from a complete one.
            return records;
        }
    }

    /**
     * date must form a valid input for MedRecord.parseTime once " 00:00" is appended. The window
     * runs from 00:00 inclusive to 23:59 inclusive.
     */
    public List<MedRecord> getRecordsByDate(String hwid, String date, String planItemIds) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedRecord> records = new ArrayList<>();
            try {
                // Both bounds come from the same date string. They are inlined into the SQL as
                // quoted literals, so the only bound placeholders are hwid and the plan item ids.
                int beginTime = MedRecord.parseTime(date + " 00:00");
                int endTime = MedRecord.parseTime(date + " 23:59");
                // planItemIds is a comma-separated id list bound as parameters of the IN clause
                List<String> args = new ArrayList<>();
                // hwid must be the first argument because its ? comes before the IN list in the
                // SQL, and rawQuery matches arguments to placeholders by position.
                args.add(hwid);
                StringBuilder placeholders = new StringBuilder();
                // For example, "12, 15,,18" splits into "12", " 15", "" and "18". The blank piece
                // is skipped, which gives placeholders "?,?,?" and args [hwid, "12", "15", "18"].
                for (String planItemId : planItemIds.split(",")) {
                    String trimmed = planItemId.trim();
                    if (trimmed.length() == 0) {
                        continue;
                    }
                    // Commas go only between placeholders, so the IN list never starts or ends
                    // with one.
                    if (placeholders.length() > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    args.add(trimmed);
                }
                String sql = "select * from " + getTableName() + " where " +
                        "(" + "planTime" + " <= '" + endTime + "' and " + "planTime" + " >= '" + beginTime + "' )" + "and " +
                        "hwid" + "=?" + " and " + "mplanItemId" + " in (" + placeholders + ")";
                db = dbHelper.getDatabase();
                // The argument array must keep the same order and count as the ? marks in sql.
                cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        MedRecord record = new MedRecord();

                        int id = cursor.getInt(cursor.getColumnIndex("clientId"));
                        int mplanItemId = cursor.getInt(cursor.getColumnIndex("mplanItemId"));
                        int planTime = cursor.getInt(cursor.getColumnIndex("planTime"));
                        int medicationTime = cursor.getInt(cursor.getColumnIndex("medicationTime"));
                        int medicationStatus = cursor.getInt(cursor.getColumnIndex("medicationStatus"));
                        int tongbuStatus = cursor.getInt(cursor.getColumnIndex("tongBuStatus"));

                        record.setId(id);
                        record.setMplanItemId(mplanItemId);
                        record.setPlanTime(MedRecord.formatTime(planTime));
                        record.setMedicationTime(MedRecord.formatTime(medicationTime));
                        record.setMedicationStatus(medicationStatus);
                        record.setTongBuStatus(tongbuStatus);
                        records.add(record);
                    }
                }
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            // Returns an empty list when nothing matches, and the rows read so far if an error
            // interrupts the loop.
            return records;
        }
    }

    /**
     * 获取可以提醒的事件（最近30分钟未完成的事件）
     */
    public List<MedRecord> getRecentUnfinishedRecords(String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<MedRecord> records = new ArrayList<>();
            try {
                // The cutoff is 30 minutes before now, in seconds. For example, 1,000,000,000 ms
                // gives (1,000,000,000 - 1,800,000) / 1000 = 998,200.
                int time = (int) ((System.currentTimeMillis() - 30 * 60 * 1000) / 1000);
                db = dbHelper.getDatabase();
                // Matches medicationStatus 0 regardless of tongBuStatus, unlike
                // deleteExpiredRecords, which also requires tongBuStatus 0.
                String selection = "planTime" + " > ? and " + "medicationStatus" + " = ? and " + "hwid" + " = ? ";
                String[] selectionArgs = new String[]{String.valueOf(time), String.valueOf(0), hwid};
                // The limit "30" caps the result at 30 rows. The query asks for no ordering, so it
                // does not define which rows come back when more than 30 match.
                cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, null, "30");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        MedRecord record = new MedRecord();
                        int id = cursor.getInt(cursor.getColumnIndex("clientId"));
                        int mplanItemId = cursor.getInt(cursor.getColumnIndex("mplanItemId"));
                        int planTime = cursor.getInt(cursor.getColumnIndex("planTime"));
                        int medicationTime = cursor.getInt(cursor.getColumnIndex("medicationTime"));
                        int medicationStatus = cursor.getInt(cursor.getColumnIndex("medicationStatus"));
                        int tongbuStatus = cursor.getInt(cursor.getColumnIndex("tongBuStatus"));

                        record.setId(id);
                        record.setMplanItemId(mplanItemId);
                        record.setPlanTime(MedRecord.formatTime(planTime));
                        record.setMedicationTime(MedRecord.formatTime(medicationTime));
                        record.setMedicationStatus(medicationStatus);
                        record.setTongBuStatus(tongbuStatus);
                        records.add(record);
                    }
                }
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return records;
        }
    }

    /**
     * 获取当前事件{@code record}的上一个事件
     *
     * @return 如果不存在返回null
     */
    public MedRecord getPreviousRecord(MedRecord record, String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            MedRecord prevRecord = null;
            try {
                db = dbHelper.getDatabase();
                // Looks only at this box's rows whose clientId is below record.getId(), that is
                // rows inserted earlier, so record must carry its clientId. The id is concatenated
                // into the SQL as a number, while hwid is bound.
                String selection = "hwid" + " = ? and " + "clientId" + " < " + record.getId();
                String[] selectionArgs = new String[]{hwid};
                // Rows are ordered by planTime descending with limit "1", so the loop body runs at
                // most once and picks the earlier-inserted row with the latest planTime.
                cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, "planTime" + " DESC ", "1");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        prevRecord = new MedRecord();
                        int id = cursor.getInt(cursor.getColumnIndex("clientId"));
                        int mplanItemId = cursor.getInt(cursor.getColumnIndex("mplanItemId"));
                        int planTime = cursor.getInt(cursor.getColumnIndex("planTime"));
                        int medicationTime = cursor.getInt(cursor.getColumnIndex("medicationTime"));
                        int medicationStatus = cursor.getInt(cursor.getColumnIndex("medicationStatus"));
                        int tongbuStatus = cursor.getInt(cursor.getColumnIndex("tongBuStatus"));

                        prevRecord.setId(id);
                        prevRecord.setMplanItemId(mplanItemId);
                        prevRecord.setPlanTime(MedRecord.formatTime(planTime));
                        prevRecord.setMedicationTime(MedRecord.formatTime(medicationTime));
                        prevRecord.setMedicationStatus(medicationStatus);
                        prevRecord.setTongBuStatus(tongbuStatus);
                    }
                }
            } catch (Throwable throwable) {
                handleError(throwable);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            // Null when no earlier row exists for the box, or when an error occurred.
            return prevRecord;
        }
    }

    /**
     * Deletes every row for hwid without a transaction, and returns the count or -1 on error.
     */
    public int deleteRecordsByHwid(String hwid) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                String where = "hwid" + " = ? ";
                String[] whereArgs = new String[]{hwid};
                return db.delete(getTableName(), where, whereArgs);
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                closeDatabase(db);
            }
            return -1;
        }
    }

    /**
     * SQLiteDatabase.delete with a null where clause removes every row in the table across all
     * boxes and returns that count. Returns -1 on error.
     */
    public int deleteAllRecords() {
        SQLiteDatabase db = null;
        synchronized (DingBoxDB.lock) {
            try {
                db = dbHelper.getDatabase();
                return db.delete(getTableName(), null, null);
            } catch (Exception ex) {
                handleError(ex);
            } finally {
                closeDatabase(db);
            }
            return -1;
        }
    }

    /**
     * The body is empty here, so each catch block that calls it simply continues to its method's
     * fallback return.
     */
    public void handleError(Throwable throwable) {
    }
}
