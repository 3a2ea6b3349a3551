/*
 * Keeps a local SQLite table of bound boxes in step with bind responses. insertBoxes writes
 * ResBindBox rows tagged with the user id read from LocalConfig, the update methods change tokens,
 * plan dates and sync timestamps, and the query methods rebuild ResBindBox objects, or a BoxInfo,
 * from rows. One lazily created instance wraps the DingBoxDB helper. Each database method holds
 * DingBoxDB.lock while it opens the database, runs its statement or transaction, and closes the
 * database in finally. Exceptions are caught inside each method, so callers see failure only
 * through fallback returns such as -1, null or an empty list.
 */
package com.evrodor.dingbox.data.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrodor.boxble.modle.BoxConfigInfo;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.base.BaseDBController;
import com.evrodor.dingbox.data.response.ResBindBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 绑定盒子表(tab_dingbox) 表操作
 */
public class BoxDBController extends BaseDBController {

    /**
     * Set once in getInstance and never cleared in this class.
     */
    private static BoxDBController instance;
    /**
     * Helper from DingBoxDB.getInstance; every method gets its database from it and passes that
     * database to closeDatabase before returning.
     */
    private DingBoxDB dbHelper;

    /**
     * hwid is unique across the whole table, not per user, so one hardware id can have at most one
     * row even if several users bind it; ding_userID records which user that row belongs to. No
     * primary key is declared, so rows are found by hwid, with or without ding_userID.
     */
    public static final String getCreateTableSql() {
        return "create table tab_dingbox(hwid text unique," //盒子硬件号
                + "nickname text," //盒子昵称
                + "mboxToken text," //盒子Token
                + "hwProdId text," //产品ID
                + "mplanId integer," //服药计划ID
                + "mplanStartTime text," //服药计划开始时间
                + "mplanEndTime text," //服药计划结束时间
                + "mboxUpdatedTime integer," //盒子配置更新时间戳
                + "mplanUpdatedTime integer," //服药计划最后一次更新时间戳
                + "mrecordUpdatedTime integer," //服药记录最后一次更新时间戳
                + "fwVer text," //盒子硬件版本号
                + "soundSwitch integer," //语音开启状态
                + "remindTimeLength integer," //提醒时长
                + "ding_userID text )"; //用来标识不同用户下的盒子信息
    }

    /**
     * Builds the instance on the first call and ignores context on later calls. A non-Application
     * context is swapped for its application context, so the long-lived instance holds no Activity
     * or Service.
     */
    public static BoxDBController getInstance(Context context) {
        if (instance == null) {
            if (context instanceof Application) {
                instance = new BoxDBController(context);
            } else {
                instance = new BoxDBController(context.getApplicationContext());
            }
        }
        return instance;
    }

    private BoxDBController(Context context) {
        dbHelper = DingBoxDB.getInstance(context);
    }

    @Override
    public String getTableName() {
        return DingBoxDB.TAB_NAME_BOXBIND;
    }

    /**
     * Overwrites every stored column except hwid and ding_userID in the row matching the box's
     * hwid and the current LocalConfig user id. Returns the number of changed rows: 0 when this
     * user has no such box, and -1 when any step throws, so a row under another user is left
     * unchanged.
     */
    public long updateBox(ResBindBox resBindBox) {
        synchronized (DingBoxDB.lock) {
            long result = -1;
            SQLiteDatabase db = null;
            try {
                String ding_userID = LocalConfig.getStringPref("localconfig_user_id");
                db = dbHelper.getDatabase();
                ContentValues values = new ContentValues();
                values.put("nickname", resBindBox.getNickname());
                values.put("mboxToken", resBindBox.getMboxToken());
                values.put("hwProdId", resBindBox.getHwProdId());
                values.put("mplanId", resBindBox.getMplanId());
                values.put("mplanStartTime", resBindBox.getMplanStartTime());
                values.put("mplanEndTime", resBindBox.getMplanEndTime());
                values.put("mboxUpdatedTime", resBindBox.getMboxUpdatedTime());
                values.put("mplanUpdatedTime", resBindBox.getMplanUpdatedTime());
                values.put("mrecordUpdatedTime", resBindBox.getMrecordUpdatedTime());
                values.put("fwVer", resBindBox.getFwVer());
                values.put("soundSwitch", resBindBox.getSoundSwitch());
                values.put("remindTimeLength", resBindBox.getRemindTimeLength());
                result = db.update(getTableName(), values, "hwid = ? and ding_userID = ? ", new String[]{resBindBox.getHwid(), ding_userID});
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * Matches on hwid alone, without the user filter used by updateBox and the queries, so the
     * token changes in whichever row holds that hwid. Returns the affected row count, or -1 on
     * failure.
     */
    public long updateToken(String hwid, String newToken) {
        synchronized (DingBoxDB.lock) {
            long result = -1;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                ContentValues values = new ContentValues();
                values.put("mboxToken", newToken);
                result = db.update(getTableName(), values, "hwid = ? ", new String[]{hwid});
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * A zero time means "leave this column unchanged". For example, (120, 0, 45, hwid) writes
     * mboxUpdatedTime = 120 and mrecordUpdatedTime = 45 and keeps mplanUpdatedTime. Like
     * updateToken, it matches on hwid only.
     */
    public long updateUpdatedTimes(int boxUpdateTime, int planUpdateTime, int recordUpdateTime, String hwid) {

        synchronized (DingBoxDB.lock) {
            long result = -1;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                ContentValues values = new ContentValues();
                if (boxUpdateTime != 0)
                    values.put("mboxUpdatedTime", boxUpdateTime);
                if (planUpdateTime != 0)
                    values.put("mplanUpdatedTime", planUpdateTime);
                if (recordUpdateTime != 0)
                    values.put("mrecordUpdatedTime", recordUpdateTime);
                // With all three times zero the values would be empty, so no update is issued and
                // 0 is returned; the finally block still closes the database opened above.
                if (boxUpdateTime != 0 || planUpdateTime != 0 || recordUpdateTime != 0)
                    result = db.update(getTableName(), values, "hwid = ? ", new String[]{hwid});
                else return 0;
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * Writes both plan time strings and planUpdatedTime together; unlike updateUpdatedTimes, a
     * zero planUpdatedTime is stored as given. Matches on hwid only and returns the affected rows,
     * or -1.
     */
    public long updatePlan(String startTime, String endTime, int planUpdatedTime, String hwid) {

        synchronized (DingBoxDB.lock) {
            long result = -1;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                ContentValues values = new ContentValues();
                values.put("mplanUpdatedTime", planUpdatedTime);
                values.put("mplanStartTime", startTime);
                values.put("mplanEndTime", endTime);
                result = db.update(getTableName(), values, "hwid = ? ", new String[]{hwid});
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * Removes the row with this hwid whatever its ding_userID, and returns the number of rows
     * deleted (0 when none match), or -1 on failure.
     */
    public int deleteBox(String hwid) {
        synchronized (DingBoxDB.lock) {
            int result = -1;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                result = db.delete(getTableName(), "hwid = ? ", new String[]{hwid});
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * 清空表
     */
    public int deleteAll() {
        // The null where clause deletes the rows of every user, not only the current one.
        synchronized (DingBoxDB.lock) {
            int result = -1;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getDatabase();
                result = db.delete(getTableName(), null, null);
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }
            return result;
        }
    }

    /**
     * Every method that routes its exception here hides it completely; its fallback value, -1 or
     * null, is the only sign of failure.
     */
    public void logError(Throwable e) {
        // errors are deliberately ignored
    }

    /**
     * insert boxes
     */
    public long[] insertBoxes(List<ResBindBox> resBindBoxes) {
        // Inserts all boxes in one transaction, each tagged with the current LocalConfig user id.
        // ids[i] is the new row id for resBindBoxes.get(i), or -1 where SQLite rejected that row,
        // for example a hwid already in the table. mplanUpdatedTime and mrecordUpdatedTime are not
        // written, so new rows leave them empty until updateUpdatedTimes or updatePlan sets them.
        synchronized (DingBoxDB.lock) {
            long[] ids = null;
            SQLiteDatabase db = null;
            try {
                // A null list throws here, before ids exists, so the method then returns null.
                int count = resBindBoxes.size();
                ids = new long[count];
                db = dbHelper.getDatabase();
                db.beginTransaction();
                ResBindBox resBindBox;

                String ding_userID = LocalConfig.getStringPref("localconfig_user_id");
                for (int i = 0; i < count; i++) {
                    resBindBox = resBindBoxes.get(i);
                    ContentValues values = new ContentValues();
                    values.put("hwid", resBindBox.getHwid());
                    values.put("nickname", resBindBox.getNickname());
                    values.put("mboxToken", resBindBox.getMboxToken());
                    values.put("hwProdId", resBindBox.getHwProdId());
                    values.put("mplanId", resBindBox.getMplanId());
                    values.put("mplanStartTime", resBindBox.getMplanStartTime());
                    values.put("mplanEndTime", resBindBox.getMplanEndTime());
                    values.put("mboxUpdatedTime", resBindBox.getMboxUpdatedTime());
                    values.put("fwVer", resBindBox.getFwVer());
                    values.put("soundSwitch", resBindBox.getSoundSwitch());
                    values.put("remindTimeLength", resBindBox.getRemindTimeLength());
                    values.put("ding_userID", ding_userID);
                    ids[i] = db.insert(getTableName(), null, values);
                    Log.d("qq", "inserDevices: ids[" + i + "]" + ids[i]);
                }
                // Reached only when the loop finishes without throwing; ids is returned either
                // way, with 0 in any slot the loop never reached.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                closeDatabase(db);
            }

            return ids;
        }
    }

    /**
     * Reads the row for this hwid under the current LocalConfig user id and copies every column
     * into a new ResBindBox. Returns null when no such row exists or the query throws. hwid is
     * taken from the argument, not read from the cursor.
     */
    @Nullable
    public ResBindBox queryBox(String hwid) {
        synchronized (DingBoxDB.lock) {
            ResBindBox resBindBox = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getDatabase();
                String ding_userID = LocalConfig.getStringPref("localconfig_user_id");
                cursor = db.query(getTableName(), null, "hwid = ? and ding_userID = ? ", new String[]{hwid, ding_userID}, null, null, null);

                // getCount and moveToFirst together keep an empty result from reaching the column
                // reads.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    resBindBox = new ResBindBox();
                    resBindBox.setHwid(hwid);
                    resBindBox.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                    resBindBox.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
                    resBindBox.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
                    resBindBox.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                    resBindBox.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
                    resBindBox.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
                    resBindBox.setMboxUpdatedTime(cursor.getInt(cursor.getColumnIndex("mboxUpdatedTime")));
                    resBindBox.setMplanUpdatedTime(cursor.getInt(cursor.getColumnIndex("mplanUpdatedTime")));
                    resBindBox.setMrecordUpdatedTime(cursor.getInt(cursor.getColumnIndex("mrecordUpdatedTime")));
                    resBindBox.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
                    resBindBox.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
                    resBindBox.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
                }
            } catch (Throwable t) {
                logError(t);
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return resBindBox;
        }

    }

    /**
     * Returns one ResBindBox per row of the current user, in whatever order SQLite yields them,
     * since no ORDER BY is given. The list is empty, never null, when there are no rows or the
     * query fails. Failures here are printed, not passed to logError.
     */
    public List<ResBindBox> queryAllBoxes() {
        synchronized (DingBoxDB.lock) {
            List<ResBindBox> list = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getDatabase();
                String ding_userID = LocalConfig.getStringPref("localconfig_user_id");
                cursor = db.query(getTableName(), null, "ding_userID = ? ", new String[]{ding_userID}, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        ResBindBox resBindBox = new ResBindBox();
                        resBindBox.setHwid(cursor.getString(cursor.getColumnIndex("hwid")));
                        resBindBox.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                        resBindBox.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
                        resBindBox.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
                        resBindBox.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                        resBindBox.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
                        resBindBox.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
                        resBindBox.setMboxUpdatedTime(cursor.getInt(cursor.getColumnIndex("mboxUpdatedTime")));
                        resBindBox.setMplanUpdatedTime(cursor.getInt(cursor.getColumnIndex("mplanUpdatedTime")));
                        resBindBox.setMrecordUpdatedTime(cursor.getInt(cursor.getColumnIndex("mrecordUpdatedTime")));
                        resBindBox.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
                        resBindBox.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
                        resBindBox.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
                        list.add(resBindBox);
                    } while (cursor.moveToNext());

                }
                if (cursor != null)
                    cursor.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return list;
        }

    }

    /**
     * Builds a BoxInfo from the first row queryAllBoxes returns, or null when this user has no
     * box. Status is always 1 and the hwid goes to setAddressFromDigits. Locking happens inside
     * queryAllBoxes, not around this method, and all rows are loaded even though only one is used.
     */
    public BoxInfo getBoxInfo() {
        BoxInfo boxInfo = null;
        List<ResBindBox> boxList = queryAllBoxes();
        if (boxList != null && boxList.isEmpty() == false) {
            ResBindBox resBindBox = boxList.get(0);
            boxInfo = new BoxInfo();
            boxInfo.setBoxToken(resBindBox.getMboxToken());
            boxInfo.setStatus(1);
            boxInfo.setAddressFromDigits(resBindBox.getHwid());
            boxInfo.setBoxName(resBindBox.getNickname());
            // The cast selects the BoxConfigInfo overload of setExtraInfo for the null argument.
            boxInfo.setExtraInfo((BoxConfigInfo) null);
        }
        return boxInfo;
    }

    /**
     * Same row mapping as queryBox, but with no hwid filter. Returns the first row the query
     * yields for the current user (no ORDER BY), or null when the user has none or the query
     * throws. Unlike getBoxInfo, it builds an object for that single row only.
     */
    public ResBindBox queryFirstBox() {
        synchronized (DingBoxDB.lock) {
            ResBindBox resBindBox = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getDatabase();
                String ding_userID = LocalConfig.getStringPref("localconfig_user_id");
                cursor = db.query(getTableName(), null, "ding_userID = ? ", new String[]{ding_userID}, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    resBindBox = new ResBindBox();
                    resBindBox.setHwid(cursor.getString(cursor.getColumnIndex("hwid")));
                    resBindBox.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
                    resBindBox.setMboxToken(cursor.getString(cursor.getColumnIndex("mboxToken")));
                    resBindBox.setHwProdId(cursor.getString(cursor.getColumnIndex("hwProdId")));
                    resBindBox.setMplanId(cursor.getInt(cursor.getColumnIndex("mplanId")));
                    resBindBox.setMplanStartTime(cursor.getString(cursor.getColumnIndex("mplanStartTime")));
                    resBindBox.setMplanEndTime(cursor.getString(cursor.getColumnIndex("mplanEndTime")));
                    resBindBox.setMboxUpdatedTime(cursor.getInt(cursor.getColumnIndex("mboxUpdatedTime")));
                    resBindBox.setMplanUpdatedTime(cursor.getInt(cursor.getColumnIndex("mplanUpdatedTime")));
                    resBindBox.setMrecordUpdatedTime(cursor.getInt(cursor.getColumnIndex("mrecordUpdatedTime")));
                    resBindBox.setFwVer(cursor.getString(cursor.getColumnIndex("fwVer")));
                    resBindBox.setSoundSwitch(cursor.getInt(cursor.getColumnIndex("soundSwitch")));
                    resBindBox.setRemindTimeLength(cursor.getInt(cursor.getColumnIndex("remindTimeLength")));
                }
                if (cursor != null)
                    cursor.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                closeCursor(cursor);
                closeDatabase(db);
            }
            return resBindBox;
        }

    }

}
