/*
 * Maps entities to SQLite rows by reflection. The table is the simple name of the class
 * Entity.getTableClass returns, and the columns are the fields TableBuilder.getColumns lists for
 * that class. persist, query and deleteData hold a count in dbLock while they work on the
 * database; rawQuery and getTransaction take none. Errors are logged and swallowed, so persist may
 * write nothing, query returns the rows read so far, and deleteData returns 0.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes entities through the factory's helper. Every call counts itself in the
 * shared CountLocked so that closing the factory waits for it.
 */
public class EntityManager {
	private static final String TAG = EntityManager.class.getSimpleName();

	private final SQLiteOpenHelperImpl dbHelper;
	private final CountLocked dbLock;

	public EntityManager(SQLiteOpenHelperImpl dbHelper, CountLocked dbLock) {
		this.dbHelper = dbHelper;
		this.dbLock = dbLock;
	}

	/**
	 * Inserts the entity, replacing the row that has the same unique key.
	 */
	public void persist(Entity entity) {
		// The count is raised before any database access and lowered in finally, so it stays
		// balanced when an exception is thrown.
		dbLock.addCount();
		try {
			Class<?> clazz = Entity.getTableClass(entity.getClass());
			ContentValues values = new ContentValues();
			for (Field field : TableBuilder.getColumns(clazz)) {
				putValue(values, field, entity);
			}
			// REPLACE deletes any row that clashes on a unique constraint and inserts this one. If
			// the insert fails and returns -1, _id keeps its old value.
			long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(entity.getTableName(), null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			if (rowId != -1) {
				entity._id = rowId;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			dbLock.reduceCount();
		}
	}

	/**
	 * The entity whose @unique field equals key, or null.
	 */
	public Entity find(Class<? extends Entity> clazz, Object key) {
		Field uniqueField = TableBuilder.getUniqueField(Entity.getTableClass(clazz));
		// With no unique field, the key is matched against the id column. String.valueOf turns a
		// null key into the text "null".
		String selection = (uniqueField == null ? TableBuilder.ID_COLUMN : uniqueField.getName()) + " = ?";
		List<? extends Entity> list = query(clazz, false, selection, new String[]{String.valueOf(key)}, null, null, null, "1");
		// Null here covers both no match and a failed query, since query swallows errors.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<? extends Entity> query(Class<? extends Entity> clazz) {
		return query(clazz, false, null, null, null, null, null, null);
	}

	public List<? extends Entity> query(Class<? extends Entity> clazz, boolean distinct, String selection,
										String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return query(clazz, Entity.getTableClass(clazz).getSimpleName(), distinct, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	public List<? extends Entity> query(Class<? extends Entity> clazz, String table, boolean distinct, String selection,
										String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		List<Entity> list = new ArrayList<Entity>();
		dbLock.addCount();
		Cursor cursor = null;
		try {
			// A null column list selects every column, including any the entity has no field for.
			cursor = dbHelper.getReadableDatabase().query(distinct, table, null, selection, selectionArgs, groupBy,
					having, orderBy, limit);
			List<Field> columns = TableBuilder.getColumns(Entity.getTableClass(clazz));
			while (cursor.moveToNext()) {
				// newInstance needs a no-argument constructor it can reach. If that fails, the
				// rows built so far are returned.
				Entity entity = clazz.newInstance();
				int idIndex = cursor.getColumnIndex(TableBuilder.ID_COLUMN);
				if (idIndex >= 0) {
					entity._id = cursor.getLong(idIndex);
				}
				for (Field field : columns) {
					int index = cursor.getColumnIndex(field.getName());
					// Missing or NULL columns are skipped, leaving the field at its constructed
					// value.
					if (index >= 0 && !cursor.isNull(index)) {
						readValue(cursor, index, field, entity);
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.reduceCount();
		}
		return list;
	}

	/**
	 * The caller owns the returned cursor and must close it. This call does not touch dbLock.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	public void deleteAllData(String table) {
		// A null where clause deletes every row of the table.
		deleteData(table, null, null);
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteData(String table, String whereClause, String[] whereArgs) {
		dbLock.addCount();
		try {
			return dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			// A 0 returned on error cannot be told apart from no matching rows.
			return 0;
		} finally {
			dbLock.reduceCount();
		}
	}

	public EntityTransaction getTransaction() {
		return new EntityTransaction(dbHelper.getWritableDatabase());
	}

	private static void putValue(ContentValues values, Field field, Object entity) throws IllegalAccessException {
		String name = field.getName();
		Class<?> type = field.getType();
		if (type == int.class) {
			values.put(name, field.getInt(entity));
		} else if (type == long.class) {
			values.put(name, field.getLong(entity));
		} else if (type == short.class) {
			values.put(name, field.getShort(entity));
		} else if (type == byte.class) {
			values.put(name, field.getByte(entity));
		} else if (type == boolean.class) {
			// Booleans are stored as 1 or 0. Types not listed here, such as boxed numbers, are
			// left out of the row.
			values.put(name, field.getBoolean(entity) ? 1 : 0);
		} else if (type == float.class) {
			values.put(name, field.getFloat(entity));
		} else if (type == double.class) {
			values.put(name, field.getDouble(entity));
		} else if (type == String.class) {
			values.put(name, (String) field.get(entity));
		} else if (type == byte[].class) {
			values.put(name, (byte[]) field.get(entity));
		}
	}

	private static void readValue(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == int.class) {
			field.setInt(entity, cursor.getInt(index));
		} else if (type == long.class) {
			field.setLong(entity, cursor.getLong(index));
		} else if (type == short.class) {
			field.setShort(entity, cursor.getShort(index));
		} else if (type == byte.class) {
			// Bytes are read as an int and cast, keeping only the low 8 bits.
			field.setByte(entity, (byte) cursor.getInt(index));
		} else if (type == boolean.class) {
			// Any nonzero value reads as true, matching putValue's 1 or 0.
			field.setBoolean(entity, cursor.getInt(index) != 0);
		} else if (type == float.class) {
			field.setFloat(entity, cursor.getFloat(index));
		} else if (type == double.class) {
			field.setDouble(entity, cursor.getDouble(index));
		} else if (type == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (type == byte[].class) {
			field.set(entity, cursor.getBlob(index));
		}
	}
}
