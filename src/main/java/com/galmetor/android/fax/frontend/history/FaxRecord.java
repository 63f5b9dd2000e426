/*
 * Holds one fax history row as public fields, copied once from a database cursor when the object
 * is built.
 */
package com.galmetor.android.fax.frontend.history;

import android.database.Cursor;

public class FaxRecord{
    public String id;
    public String typeOfFax;
    public String filePaths;
    public String numberOfPages;
    public String createDate;
    public String phoneNumber;
    public int status;

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * there first. Every column except status is kept as text, including the id and the page
     * count.
     */
    FaxRecord(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.typeOfFax = cursor.getString(cursor.getColumnIndex("type_of_fax"));
        this.filePaths = cursor.getString(cursor.getColumnIndex("file_paths"));
        this.numberOfPages = cursor.getString(cursor.getColumnIndex("number_of_pages"));
        this.createDate = cursor.getString(cursor.getColumnIndex("create_date"));
        this.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        this.status = cursor.getInt(cursor.getColumnIndex("status"));
    }
}
