/*
 * Exposes the fax table through a content provider: a URI ending in fax addresses the whole table,
 * and fax/<number> addresses one row by _id. onCreate opens one writable database that every
 * query, insert, delete and update then shares. Each write notifies observers of its URI, so
 * cursors that query registered for that URI get told to reload. Single-row operations build an
 * _id clause from the last path segment and AND it with any selection the caller gives.
 */
package com.galmetor.android.fax.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 *
 * Provide functions for read, write and search in SQL
 * database
 */
public class FaxProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri
            .parse("content://com.galmetor.android.fax.provider/fax");

    public static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the whole table and code 2 a single row; the switch statements below depend on
        // these two numbers.
        URI_MATCHER.addURI("com.galmetor.android.fax.provider", "fax",
                1);
        URI_MATCHER.addURI("com.galmetor.android.fax.provider", "fax/#",
                2);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        FaxDatabaseHelper databaseHelper = new FaxDatabaseHelper(context);
        // Opened once here and never closed; every later call uses this same handle.
        database = databaseHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                queryBuilder.setTables("fax");
                break;
            case 2:
                queryBuilder.setTables("fax");
                // UriMatcher only lets digits through for #, so the id goes in as a number: for
                // .../fax/7 the clause is _id=7, and the builder ANDs it with the caller's
                // selection.
                queryBuilder.appendWhere("_id"
                        + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Set default order by column UID if sortOrder is not specify
        if (TextUtils.isEmpty(sortOrder)) {
            // Rows come back in _id order when the sort order is null or empty.
            sortOrder = "_id";
        }
        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registering the URI lets the notifyChange calls in insert, delete and update reach this
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI pattern.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Adding a new record
        long rowID = database.insert("fax", null, values);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure; only a positive id
        // counts as success, and the result is the given URI with the id appended, e.g. .../fax
        // plus 12 gives .../fax/12.
        if (rowID > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (rowID == -1) {
                Log.e("insert", "Failed to insert data into "
                        + "fax" + ": " + values);
            }
            return ContentUris.withAppendedId(uri, rowID);
        }
        // Every non-positive id ends here, so callers never get a null URI back.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;
        // Use the UriMatcher created earlier
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = database.delete("fax",
                        selection, selectionArgs);
                break;
            case 2:
                String id = uri.getLastPathSegment();
                // For .../fax/7 with selection status = 1 the clause becomes _id = 7 AND (status =
                // 1); the parentheses stop an OR in the selection from escaping the id
                // restriction.
                count = database.delete(
                        "fax",
                        "_id"
                                + " = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Log.d("number of deleted rows ", ""+count);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count = 0;
        // Use the UriMatcher created earlier

        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = database.update("fax", values,
                        selection, selectionArgs);
                break;
            case 2:
                // Builds the same id-and-selection clause as delete, with the values applied only
                // to rows that match both.
                count = database.update(
                        "fax",
                        values,
                        "_id"
                                + " = "
                                + uri.getLastPathSegment()
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Log.d("number of updated rows ", ""+count);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
