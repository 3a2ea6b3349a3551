package com.jalrafen.sdk.support.data.db.basedata;

/**
 * Base of the stored entities. The table is named after the class that directly extends Entity
 * (so a subclass of a stored entity shares its table), and each row carries the rowid _id.
 */
public abstract class Entity extends ParcelableObject {

	long _id = -1;

	public long getId() {
		return _id;
	}

	public String getTableName() {
		return getTableClass(getClass()).getSimpleName();
	}

	static Class<?> getTableClass(Class<?> clazz) {
		while (clazz.getSuperclass() != null && clazz.getSuperclass() != Entity.class) {
			clazz = clazz.getSuperclass();
		}
		return clazz;
	}
}
