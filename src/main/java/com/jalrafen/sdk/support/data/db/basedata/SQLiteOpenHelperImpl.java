/*
 * Opens the app database through SQLiteOpenHelper with the application context. It creates every
 * entity table and seeds drug data when the file is new, and migrates older schemas step by step
 * on upgrade. It keeps the last readable and writable handles it handed out so that close can
 * close them, and keeps an open flag that onOpen sets and close clears. TableBuilder turns each
 * entity into a CREATE statement, and SQLUpgradeUtils supplies the column checks and ALTER
 * statements.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxGeofenceEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordDetailEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.DrugEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendBoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.LoginInfo;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxLocalConfig;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.utils.tools.DrugUtils;

public class SQLiteOpenHelperImpl extends SQLiteOpenHelper {
	private static final String TAG = SQLiteOpenHelperImpl.class
			.getSimpleName();
	/**
	 * These are the last handles returned by the getters; close closes each one still open and
	 * sets it to null.
	 */
	private SQLiteDatabase dbR;
	private SQLiteDatabase dbW;

	/**
	 * Set in onOpen after the framework opens a database and cleared in close; nothing else here
	 * changes it.
	 */
	private boolean open = false;
	private String databaseName;

	public SQLiteOpenHelperImpl(String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(BaseApplication.app, name, factory, version);
		this.databaseName = name;
	}

	public boolean isOpen() {
		return open;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only for a new file, which is then stamped with the current version and
		// skips onUpgrade. The entity classes must therefore already hold every column that the
		// ALTER steps add.
		db.execSQL(TableBuilder.createSQLStatement(new BoxAlarmDescEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new BoxAlarmDescHistoryEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new BoxAlarmEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new BoxGeofenceEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new BoxRecordDetailEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new BoxRecordEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new FriendBoxRecordEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new FriendInfoEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new LoginInfo()));
		db.execSQL(TableBuilder.createSQLStatement(new MemoBoxDeviceEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new MemoBoxLocalConfig()));
		db.execSQL(TableBuilder.createSQLStatement(new MessageEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new RefillReminderEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new UserInfoEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new SuperviseMemoBoxEntity()));
		db.execSQL(TableBuilder.createSQLStatement(new DrugEntity()));

		// Seeding uses the db passed to onCreate, inside the framework's create transaction, so
		// the tables above already exist for it.
		DrugUtils drugUtils = new DrugUtils(BaseApplication.getContext());
		drugUtils.initDrugToDB(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		open = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		LogUtils.i(TAG, newVersion + ": onUpgrade: current version " + oldVersion);

		// Cases fall through so every later upgrade step is applied as well
		switch (oldVersion) {
			// For example, oldVersion 3 enters case 3 and runs the steps for versions 4, 5 and 6,
			// while oldVersion 6 or any unlisted value goes straight to default and changes
			// nothing. Each step checks first, so a rerun does not fail on a duplicate column.
			case 1: {

				if (!SQLUpgradeUtils.checkColumnExists(db, new FriendInfoEntity().getTableName(), SQLUpgradeUtils.Column.SUPERVISED_STATUS)) {
					db.execSQL(SQLUpgradeUtils.V2_FRIEND_INFO_ADD_STATUE);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V2_FRIEND_INFO_ADD_STATUE)");
				}
			}
			case 2: {
				if (!SQLUpgradeUtils.checkColumnExists(db, new BoxAlarmEntity().getTableName(), SQLUpgradeUtils.Column.IS_SYNC_TO_DEVICE)) {
					db.execSQL(SQLUpgradeUtils.V3_ALARM_ADD_is_sync_to_device);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V3_ALARM_ADD_is_sync_to_device)");
				}
			}
			case 3: {
				if (!SQLUpgradeUtils.checkColumnExists(db, new MemoBoxDeviceEntity().getTableName(), SQLUpgradeUtils.Column.BATTERYVOL)) {
					db.execSQL(SQLUpgradeUtils.V4_DEVICE_ADD_batteryVol);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V4_DEVICE_ADD_batteryVol)");
				}
			}
			case 4: {
				if (!SQLUpgradeUtils.checkColumnExists(db, new MemoBoxDeviceEntity().getTableName(), SQLUpgradeUtils.Column.LAST_SYNC_DEVICE_STATUS_TIME)) {
					db.execSQL(SQLUpgradeUtils.V5_UPDATE_DEVICE_INFO_TIME);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V5_UPDATE_DEVICE_INFO_TIME)");
				}
			}
			// Version 6 adds three columns, each checked separately so that a partly applied step
			// can still finish.
			case 5: {
				if (!SQLUpgradeUtils.checkColumnExists(db, new MemoBoxDeviceEntity().getTableName(), SQLUpgradeUtils.Column.WRITEKEY)) {
					db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_WRITEKEY);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_WRITEKEY)");
				}
				if (!SQLUpgradeUtils.checkColumnExists(db, new MemoBoxDeviceEntity().getTableName(), SQLUpgradeUtils.Column.DEVICETYPE)) {
					db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_TYPE);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_TYPE)");
				}
				if (!SQLUpgradeUtils.checkColumnExists(db, new MemoBoxDeviceEntity().getTableName(), SQLUpgradeUtils.Column.EXTRAJSON)) {
					db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_EXTRAJSON);
					LogUtils.i(TAG, "db.execSQL(SQLUpgradeUtils.V6_UPDATE_DEVICE_ID_LIST)");
				}

			}
			default:
				break;
		}
	}

	@Override
	public  void close() {
		// The flag is cleared first, so isOpen reports false even if closing a handle then throws.
		open = false;
		try {
			// dbR and dbW can be the same object; the isOpen test stops a second close on a handle
			// already closed.
			if (dbR != null && dbR.isOpen()) {
				dbR.close();
				dbR = null;
			}
			if (dbW != null && dbW.isOpen()) {
				dbW.close();
				dbW = null;
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, so close never throws to its caller.
			LogUtils.e(TAG, e);
		}
	}

	@Override
	public  synchronized SQLiteDatabase getWritableDatabase() {
		// Stores the handle so that close can reach it; synchronized keeps the store and the
		// return paired when threads call at once.
		dbW = super.getWritableDatabase();
		return dbW;
	}

	@Override
	public  synchronized SQLiteDatabase getReadableDatabase() {
		dbR = super.getReadableDatabase();
		return dbR;
	}
}
