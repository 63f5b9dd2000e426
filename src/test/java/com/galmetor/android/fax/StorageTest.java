/*
 * Checks the fax history storage. FaxProvider is exercised for insert, query, update and delete,
 * on both the table URI and single-row URIs, and it must refuse URIs it does not match.
 * FaxDatabaseHelper must upgrade a version-1 FAX.db in place by adding fax_id while keeping its
 * rows. The fax helper builds a full row without fax_id, so the provider test also shows the value
 * that column gets by default.
 */
package com.galmetor.android.fax;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galmetor.android.fax.database.FaxDatabaseHelper;
import com.galmetor.android.fax.database.FaxProvider;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class StorageTest extends FaxTestSupport {

    /** Insert, query, update and delete through the ContentResolver, whole table and single rows. */
    @Test
    public void providerKeepsHistory() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(FaxProvider.CONTENT_URI, fax("0015551234567"));
        Uri second = resolver.insert(FaxProvider.CONTENT_URI, fax("0049301234567"));
        // fax_id was never supplied, so the "-1" read back below is what the table fills in.
        Cursor all = resolver.query(FaxProvider.CONTENT_URI, new String[]{"_id", "fax_id"}, null, null, null);
        assertEquals(2, all.getCount());
        all.moveToLast();
        // insert returns the table URI with the new _id appended, and the last row is the second
        // insert.
        assertEquals(ContentUris.withAppendedId(FaxProvider.CONTENT_URI, all.getLong(0)), second);
        assertEquals("-1", all.getString(1));
        all.close();

        ContentValues sent = new ContentValues();
        sent.put("status", "1");
        assertEquals(1, resolver.update(second, sent, null, null));
        // On a row URI the selection is added to the id match. The row now has status 1, so
        // status=0 matches nothing and 0 rows change.
        assertEquals(0, resolver.update(second, sent, "status=?", new String[]{"0"}));
        Cursor one = resolver.query(second, new String[]{"phone_number", "status"}, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("0049301234567", one.getString(0));
        assertEquals("1", one.getString(1));
        one.close();

        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, resolver.query(FaxProvider.CONTENT_URI, null, null, null, null).getCount());
        // Deleting by selection on the table URI removes only the first row, which still has
        // status 0.
        assertEquals(1, resolver.delete(FaxProvider.CONTENT_URI, "status=?", new String[]{"0"}));
        assertEquals(0, resolver.query(FaxProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void unknownUriIsRefused() {
        // The provider does not match this path, so each operation throws
        // IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.galmetor.android.fax.provider/faxes");
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.update(unknown, fax("1"), null, null);
            fail("update");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail("delete");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A version-1 database, without fax_id, is upgraded in place and keeps its rows. */
    @Test
    public void upgradeFromVersionOneAddsFaxId() {
        File file = context.getDatabasePath("FAX.db");
        // Deleting first makes the helper open this version-1 file rather than a database already
        // created during the run.
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This schema has the current columns minus fax_id.
        old.execSQL("CREATE TABLE fax(_id INTEGER PRIMARY KEY , phone_number TEXT NOT NULL , status INTEGER NOT NULL , "
                + "create_date TEXT NOT NULL , transaction_id TEXT , type_of_fax TEXT NOT NULL , "
                + "number_of_pages TEXT NOT NULL , file_paths TEXT NOT NULL );");
        old.insert("fax", null, fax("0015551234567"));
        // Marking the file as version 1 makes the helper upgrade it to 2 when it opens it.
        old.setVersion(1);
        old.close();

        SQLiteDatabase upgraded = new FaxDatabaseHelper(context).getReadableDatabase();
        assertEquals(2, upgraded.getVersion());
        Cursor cursor = upgraded.query("fax", new String[]{"phone_number", "fax_id"}, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("0015551234567", cursor.getString(0));
        // The row kept by the upgrade gets -1 in the new column.
        assertEquals("-1", cursor.getString(1));
        cursor.close();
        upgraded.close();
    }

    /**
     * Every NOT NULL column of the table gets a value; status is given as the string "0" and
     * file_paths as an empty string.
     */
    private static ContentValues fax(String number) {
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("status", "0");
        values.put("create_date", "today");
        values.put("transaction_id", "T1");
        values.put("type_of_fax", "pdf");
        values.put("number_of_pages", "1");
        values.put("file_paths", "");
        return values;
    }
}
