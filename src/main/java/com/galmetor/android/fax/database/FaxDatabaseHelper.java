/*
 * Opens FAX.db at schema version 2 and passes table creation on first open, and the upgrade step
 * on a version change, to FaxSchema.
 */
package com.galmetor.android.fax.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * Console to interface between this application and the
 * database
 */
public class FaxDatabaseHelper extends SQLiteOpenHelper {

    public FaxDatabaseHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the old and new
        // numbers on existing installs.
        super(context, "FAX.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FaxSchema.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FaxSchema.upgradeTable(db, oldVersion, newVersion);
    }

}
