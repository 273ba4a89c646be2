/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric does not have: raw contacts and their data rows in an in-memory SQLite database.
 * A raw contact takes its display name from its structured-name row, and deleting a raw contact
 * deletes its data rows. Only tests register it (Robolectric.setupContentProvider).
 */
package com.cymelia.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (_id integer primary key, display_name text, account_type text, account_name text)");
        db.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype text, data1 text)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPath().startsWith("/raw_contacts") ? "raw_contacts" : "data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            db.execSQL("update raw_contacts set display_name=? where _id=?",
                    new Object[] {values.getAsString("data1"), values.getAsLong("raw_contact_id")});
        }
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (table(uri).equals("raw_contacts")) {
            db.execSQL("delete from data where raw_contact_id in (select _id from raw_contacts where " + selection + ")", selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
