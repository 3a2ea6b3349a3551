/*
 * Generates a SQLite CREATE TABLE statement from an entity's table class by reflection.
 * createSQLStatement always writes the autoincrement integer key named by ID_COLUMN first. It then
 * adds one column for each field that getColumns accepts, typed by getColumnType, in the order
 * getDeclaredFields returns them, which the Java API does not guarantee. getUniqueField searches
 * the same accepted fields, so a @unique field that getColumns drops is never found there either.
 */
package com.jalrafen.sdk.support.data.db.basedata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CREATE TABLE statement of an entity. The columns are the declared fields of the
 * table class of type primitive, String or byte[], except static, transient and @ignore ones.
 * A @unique field gets UNIQUE; @uniqueConstraints gives a table constraint over its columns.
 */
public class TableBuilder {

	public static final String ID_COLUMN = "_id";

	public static String createSQLStatement(Entity entity) {
		Class<?> clazz = Entity.getTableClass(entity.getClass());
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		// The key column always comes first, so every entity column after it starts with a comma.
		// Example: fields String name and int age give "CREATE TABLE IF NOT EXISTS T (_id INTEGER
		// PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER)".
		sql.append(entity.getTableName()).append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : getColumns(clazz)) {
			sql.append(", ").append(field.getName()).append(' ').append(getColumnType(field.getType()));
			if (field.isAnnotationPresent(unique.class)) {
				sql.append(" UNIQUE");
			}
		}
		uniqueConstraints constraints = clazz.getAnnotation(uniqueConstraints.class);
		if (constraints != null) {
			// The column names are joined with commas exactly as the annotation lists them, and
			// the conflict clause is written as the enum constant's name() string.
			sql.append(", UNIQUE(").append(android.text.TextUtils.join(",", constraints.columnNames())).append(") ON CONFLICT ")
					.append(constraints.clause().name());
		}
		sql.append(')');
		return sql.toString();
	}

	/**
	 * Only fields declared on the class itself are seen; getDeclaredFields does not return
	 * inherited fields.
	 */
	static List<Field> getColumns(Class<?> clazz) {
		List<Field> columns = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
					|| field.isAnnotationPresent(ignore.class) || getColumnType(field.getType()) == null) {
				continue;
			}
			// Makes private fields readable and writable through the returned Field objects.
			field.setAccessible(true);
			columns.add(field);
		}
		return columns;
	}

	static Field getUniqueField(Class<?> clazz) {
		for (Field field : getColumns(clazz)) {
			if (field.isAnnotationPresent(unique.class)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Types are compared by identity with the primitive classes, so Integer, Long and the other
	 * wrappers, as well as char, return null; boolean is stored as INTEGER.
	 */
	static String getColumnType(Class<?> type) {
		if (type == int.class || type == long.class || type == short.class || type == byte.class
				|| type == boolean.class) {
			return "INTEGER";
		} else if (type == float.class || type == double.class) {
			return "REAL";
		} else if (type == String.class) {
			return "TEXT";
		} else if (type == byte[].class) {
			return "BLOB";
		}
		return null;
	}
}
