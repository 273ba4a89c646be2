package com.valmelix.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the device-management client's library provider (content://com.valmelix.library):
 * the host's native libraries (OpenSSL, SQLCipher, VFS, ...) can't be had, so each one asked for
 * answers a row without a path: [path, content uri, length, last modified] = [null, null, 0, 0].
 */
public class LibraryProvider extends HostProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "path", "uri", "length", "lastModified" });
        cursor.addRow(new Object[] { null, null, 0L, 0L });
        return cursor;
    }
}
