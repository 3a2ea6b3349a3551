/*
 * Content provider exposing three tables, value, stat and account, under an authority taken from
 * CommonConfig. Each query, insert, update and delete matches the URI path and forwards to the
 * matching method on the SpDbHelper instance. Only changes to the value table notify observers of
 * the URI. A URI matching none of the paths yields 0 rows, a null cursor or a null insert result.
 */
package com.evrodor.dingbox.common.sharepref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.evrodor.dingbox.config.CommonConfig;

public class SharedPreferenceProvider extends ContentProvider {
    /**
     * Computed once, when the class loads, so later changes to the config do not change the
     * registered URIs.
     */
    public static final String authority = CommonConfig.getAbstractConfigProvider().getAuthority();

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TABLE_VALUE = 1;
    private static final int TABLE_STAT = 2;
    private static final int TABLE_ACCOUNT = 3;

    /**
     * Maps the exact paths value, stat and account under the authority to the table codes that the
     * CRUD methods switch on; any other path gives NO_MATCH.
     */
    private static void registerUris() {
        uriMatcher.addURI(authority, "value", TABLE_VALUE);
        uriMatcher.addURI(authority, "stat", TABLE_STAT);
        uriMatcher.addURI(authority, "account", TABLE_ACCOUNT);
    }

    @Override
    public boolean onCreate() {
        registerUris();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRowsNum = 0;
        int match = uriMatcher.match(uri);
        SpDbHelper dbHelper = SpDbHelper.getInstance(getContext());

        switch (match) {
            case TABLE_VALUE:
                affectedRowsNum = dbHelper.deleteValue(selection, selectionArgs);
                // Observers of the value URI are notified after every delete on it, even one that
                // removed no rows.
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case TABLE_STAT:
                affectedRowsNum = dbHelper.deleteStat(selection, selectionArgs);
                break;

            case TABLE_ACCOUNT:
                affectedRowsNum = dbHelper.deleteAccount(selection, selectionArgs);
                break;
        }

        return affectedRowsNum;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null when the URI matches no table.
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        SpDbHelper dbHelper = SpDbHelper.getInstance(getContext());
        switch (match) {
            case TABLE_VALUE:
                cursor = dbHelper.queryValue(projection, selection, selectionArgs);
                break;

            case TABLE_STAT:
                cursor = dbHelper.queryStat(projection, selection, selectionArgs);
                break;

            case TABLE_ACCOUNT:
                cursor = dbHelper.queryAccount(projection, selection, selectionArgs);
                break;
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        SpDbHelper dbHelper = SpDbHelper.getInstance(getContext());

        switch (match) {
            case TABLE_VALUE:
                dbHelper.insertValue(values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case TABLE_STAT:
                dbHelper.insertStat(values);
                break;

            case TABLE_ACCOUNT:
                dbHelper.insertAccount(values);
                break;

            default:
                // An unmatched URI makes insert return null; for a match the caller's own URI is
                // returned, not a row URI.
                uri = null;
        }

        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affectedNum = 0;
        int match = uriMatcher.match(uri);
        SpDbHelper dbHelper = SpDbHelper.getInstance(getContext());

        switch (match) {
            case TABLE_VALUE:
                affectedNum = dbHelper.updateValue(values, selection, selectionArgs);
                // Unlike delete, update notifies value observers only when at least one row
                // changed.
                if (affectedNum > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            case TABLE_STAT:
                affectedNum = dbHelper.updateStat(values, selection, selectionArgs);
                break;

            case TABLE_ACCOUNT:
                affectedNum = dbHelper.updateAccount(values, selection, selectionArgs);
                break;
        }

        return affectedNum;
    }
}
