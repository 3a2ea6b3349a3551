/*
 * Serialises transactions through one static lock shared by every instance: begin takes it, commit
 * marks success, and end finishes the transaction and releases the lock.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EntityTransaction {
	private static final Lock lock = new ReentrantLock();
	private SQLiteDatabase db;

	EntityTransaction(SQLiteDatabase db) {
		this.db = db;
	}

	public void begin() {
		if (db != null)
			lock.lock();
		if (db != null && db.isOpen())
			db.beginTransaction();
	}

	public void end() {
		if (db != null) {
			if (db.isOpen())
				db.endTransaction();
			// Setting db to null makes a repeated end do nothing instead of unlocking a second
			// time.
			this.db = null;
			lock.unlock();
		}
	}
	
	public void commit() {
		if (db != null && db.isOpen())
			db.setTransactionSuccessful();
	}
}
