/*
 * Keeps medicines keyed by medicineId and reads them back one at a time, using DingBoxDB's shared
 * connection and lock. The table has no unique constraint, so insertOrUpdateMedicines does its own
 * upsert: under DingBoxDB.lock and in one transaction, it counts the rows with each medicine's ID,
 * then inserts or updates. Errors go to handleException and come back as a null result.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrodor.dingbox.data.bean.Medicine;
import com.evrodor.dingbox.data.db.base.BaseDBController;

import java.util.List;

public class MedicineDBController extends BaseDBController {

    private static final String TABLE_NAME = "tab_medicine";//药品表
    private static final String COL_MEDICINE_ID = "medicineId";//药品ID
    private static final String COL_MEDICINE_NAME = "medicineName";//药品名称
    private static final String COL_MEDICINE_SOURCETYPE = "sourceType";//药品来源类型
    private static final String COL_MEDICINE_PRESCTYPE = "prescType";//药品药方

    private static MedicineDBController sInstance;
    private DingBoxDB dingBoxDB;

    /**
     * medicineId has no unique or key constraint, so duplicate IDs are avoided only by the count
     * check in insertOrUpdateMedicines.
     */
    public static final String getCreateTableSql() {
        return "create table " + TABLE_NAME + "(" +
                COL_MEDICINE_ID + " integer," +
                COL_MEDICINE_NAME + " text," +
                COL_MEDICINE_SOURCETYPE + " integer," +
                COL_MEDICINE_PRESCTYPE + " integer)";
    }

    /**
     * Creates the single instance on first use, using the application context when given any other
     * Context.
     */
    public static MedicineDBController getInstance(Context context) {
        if (sInstance == null) {
            if (context instanceof Application) {
                sInstance = new MedicineDBController(context);
            } else {
                sInstance = new MedicineDBController(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private MedicineDBController(Context context) {
        dingBoxDB = DingBoxDB.getInstance(context);
    }


    /**
     * Writes each medicine in list order and returns an array sized to the list, or null after an
     * exception. medicines must be non-null: size() is first called in this log line, outside the
     * try, so a null list throws to the caller.
     */
    protected long[] insertOrUpdateMedicines(List<Medicine> medicines) {
        Log.e("MedicineDBController", "insertOrUpdateMedicines: " + "pre" + medicines.size());
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            try {
                database = dingBoxDB.getDatabase();
                // All writes of one call share this transaction; setTransactionSuccessful is
                // reached only once every medicine has been processed without an exception.
                database.beginTransaction();
                long[] result = new long[medicines.size()];
                for (int i = 0; i < medicines.size(); i++) {
                    Medicine medicine = medicines.get(i);
                    ContentValues values = new ContentValues();
                    values.put(COL_MEDICINE_ID, medicine.getMedicineId());
                    values.put(COL_MEDICINE_NAME, medicine.getMedicineName());
                    values.put(COL_MEDICINE_SOURCETYPE, medicine.getSourceType());
                    values.put(COL_MEDICINE_PRESCTYPE, medicine.getPrescType());
                    Cursor cursor = database.query(getTableName(), null, COL_MEDICINE_ID + "=? "
                            , new String[]{String.valueOf(medicine.getMedicineId())}, null, null, null);
                    int count;
                    // The cursor is closed in its own finally right after counting, so no cursor
                    // stays open across the insert or update.
                    try {
                        count = cursor.getCount();
                    } finally {
                        closeCursor(cursor);
                    }
                    // Example: two entries with ID 3 in one list. The first counts 0 and inserts;
                    // the second, on the same connection, counts that row and updates it, leaving
                    // one row with the second entry's values.
                    if (count == 0) {
                        database.insert(getTableName(), null, values);
                    } else {
                        // Updates every row with this ID, so duplicates already stored all receive
                        // the same values.
                        database.update(getTableName(), values, COL_MEDICINE_ID + "=? "
                                , new String[]{String.valueOf(medicine.getMedicineId())});

                    }
                }
                Log.e("MedicineDBController", "insertOrUpdateMedicines: " + "result" + result.length);
                database.setTransactionSuccessful();
                return result;
            } catch (Exception e) {
                handleException(e);
            } finally {
                closeDatabase(database);
            }
            return null;
        }
    }

    /**
     * Returns a Medicine built from the first row with this ID, taking the ID from the argument;
     * no match, or an error before a row is found, gives null.
     */
    protected Medicine findById(int medicineId) {
        synchronized (DingBoxDB.lock) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            Medicine medicine = null;
            try {
                database = dingBoxDB.getDatabase();
                cursor = database.query(getTableName(), null,
                        COL_MEDICINE_ID + " = ? ", new String[]{String.valueOf(medicineId)}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        medicine = new Medicine();
                        medicine.setMedicineId(medicineId);
                        medicine.setMedicineName(cursor.getString(cursor.getColumnIndex(COL_MEDICINE_NAME)));
                        medicine.setSourceType(cursor.getInt(cursor.getColumnIndex(COL_MEDICINE_SOURCETYPE)));
                        medicine.setPrescType(cursor.getInt(cursor.getColumnIndex(COL_MEDICINE_PRESCTYPE)));
                    }
                }
            } catch (Throwable e) {
                handleException(e);
            } finally {
                closeCursor(cursor);
                closeDatabase(database);
            }
            return medicine;
        }
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    // Errors are ignored.
    public void handleException(Throwable e) {
    }
}
