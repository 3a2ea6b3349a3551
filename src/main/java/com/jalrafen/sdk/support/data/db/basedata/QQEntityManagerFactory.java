/*
 * A concrete factory whose build makes a helper for the given name with ".db" appended, at schema
 * version 6, which is the version onUpgrade migrates up to. It caches the helper, so later build
 * calls return the same one.
 */
package com.jalrafen.sdk.support.data.db.basedata;

public class QQEntityManagerFactory extends EntityManagerFactoryBase{
    private static final int DB_VERSION = 6;
    public final String name;
    private SQLiteOpenHelperImpl dbHelper;

    public QQEntityManagerFactory(String DB_NAME) {
        super(DB_NAME);
        name = DB_NAME;
    }

    @Override
    protected SQLiteOpenHelperImpl build(String DB_NAME) {
        if (dbHelper == null) {
            dbHelper = new SQLiteOpenHelperImpl(DB_NAME + ".db", null, DB_VERSION);
        }

        return dbHelper;
    }
}
