/*
 * Holds one helper, built by the subclass through build, and one CountLocked that every
 * EntityManager it creates shares. close sets the closed flag and flags the counter, waits up to
 * 1888 ms while the count is above zero, then closes the helper. open asks the helper for a
 * writable database and clears the flag.
 */
package com.jalrafen.sdk.support.data.db.basedata;

public abstract class EntityManagerFactoryBase {
	private static final String CLOSE_EXCEPTION_MSG = "The EntityManagerFactory has been already closed";
	private boolean closed = false;
	private final SQLiteOpenHelperImpl dbHelper;
	private CountLocked dbLock = null;

	public EntityManagerFactoryBase(String dpName) {
					this.dbHelper = build(dpName);
					dbLock = new CountLocked();
	}

	public EntityManager createEntityManager() {
				return new EntityManager(dbHelper,dbLock);
	}

	public void close() {
				if (!closed) {
					try {
						closed = true;
						dbLock.setClose();
						if (dbLock.getCount() >0){
							dbLock.lockCount();
						}
						dbHelper.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	}
	public void open(){
		try {
			dbHelper.getWritableDatabase();
			closed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isOpen() {
				return !closed;
	}

	protected abstract SQLiteOpenHelperImpl build(String dpName);

}
