/*
 * Helpers that subclasses use to release SQLite handles. Closing a database first ends any open
 * transaction, and closing a cursor skips one that is null or already closed.
 */
package com.evrodor.dingbox.data.db.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDBController {
    protected abstract String getTableName();

    /**
     * 关闭数据库
     */
    public void closeDatabase(SQLiteDatabase database) {
        if (database != null) {
            try {
                if (database.isOpen() && database.inTransaction()) {
                    // Ends the transaction before closing. Any Throwable from either call is
                    // swallowed, so the caller never sees the error.
                    database.endTransaction();//结束事务
                }
                database.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 关闭cursor
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
