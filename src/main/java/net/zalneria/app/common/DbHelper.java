/*
 * Singleton SQLite helper bound to the application context. It holds two tables: one row per uid
 * with a display name and avatar, and a list of feed notifications that is appended to, read
 * newest first and cleared all at once.
 */
package net.zalneria.app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zalneria.app.rongim.FeedNtfMessage;

/**
 * 本地数据库：联系人信息（聊天显示用）和动态通知
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "zalneria.db";
	private static final int DB_VERSION = 1;

	private static DbHelper instance;

	public static synchronized DbHelper getInstance(Context context) {
		if (instance == null) {
			// Using the application context keeps the singleton from holding an activity alive.
			instance = new DbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user_info (uid TEXT PRIMARY KEY, name TEXT, avatar TEXT)");
		db.execSQL("CREATE TABLE feed_ntf (_id INTEGER PRIMARY KEY AUTOINCREMENT, operation TEXT, "
				+ "feed_id TEXT, avatar_url TEXT, user_name TEXT, message TEXT)");
	}

	/**
	 * This runs only when DB_VERSION is raised above the version stored on the device; its empty
	 * body changes no tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 保存（或更新）联系人的名称和头像
	 */
	public void SaveUserInfo(String uid, String name, String avatar) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("name", name);
		cv.put("avatar", avatar);
		// CONFLICT_REPLACE on the uid primary key makes this an upsert, so a second call for the
		// same uid replaces the old name and avatar.
		getWritableDatabase().insertWithOnConflict("user_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void saveFeedNtf(FeedNtfMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("operation", msg.getOperation());
		cv.put("feed_id", msg.getFeedId());
		cv.put("avatar_url", msg.getAvatarUrl());
		cv.put("user_name", msg.getUserName());
		cv.put("message", msg.getMessage());
		getWritableDatabase().insert("feed_ntf", null, cv);
	}

	/**
	 * 列：_id, operation, feed_id, avatar_url, user_name, message；最新的在前
	 */
	public Cursor getFeedNtfListCur() {
		// Ordering by the autoincrement _id returns the newest inserts first; the caller owns the
		// returned Cursor and has to close it.
		return getReadableDatabase().rawQuery(
				"SELECT _id, operation, feed_id, avatar_url, user_name, message FROM feed_ntf ORDER BY _id DESC", null);
	}

	public void deleteFeedNtfList() {
		getWritableDatabase().delete("feed_ntf", null, null);
	}
}
