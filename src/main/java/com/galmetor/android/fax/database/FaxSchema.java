/*
 * Holds the SQL that creates the fax history table and the single upgrade step, both called from
 * FaxDatabaseHelper.
 */
package com.galmetor.android.fax.database;

import android.database.sqlite.SQLiteDatabase;

/**
 *
 * Provides creation table command to the schema
 */
public final class FaxSchema {
	
	public static final void createTable(SQLiteDatabase db){
		// query to build the table that holds the history of the sent and received fax
		String query = " CREATE TABLE " + "fax" + "("
				+ "_id" + " INTEGER PRIMARY KEY , "
				+ "phone_number" + " TEXT NOT NULL , "
				+ "status" + " INTEGER NOT NULL , "
				+ "create_date" + " TEXT NOT NULL , "
				+ "transaction_id" + " TEXT , "
				+ "fax_id" + " TEXT DEFAULT '"
				+ "-1" + "' , "
				+ "type_of_fax" + " TEXT NOT NULL , "
				+ "number_of_pages" + " TEXT NOT NULL , "
				+ "file_paths" + " TEXT NOT NULL );";
		// Rows inserted without a fax_id get the text '-1', and every other column except
		// transaction_id must be given on insert.
		db.execSQL(query);
	}

	public static final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			// Any rise in version, whatever the old number, runs this one ALTER, which adds fax_id
			// with the same '-1' default that createTable uses.
			db.execSQL("ALTER TABLE " + "fax" + " ADD COLUMN " + "fax_id" + " TEXT DEFAULT '" + "-1" + "'");
		}
	}
}
