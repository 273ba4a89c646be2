package com.valmelix.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

/**
 * Stand-in for the device-management client's key provider (content://com.valmelix.key/...): one
 * row, column 0 the key in Base64 (null while nobody is signed in), column 1 an error text (none).
 */
public class KeyProvider extends HostProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        byte[] key = LockSmithHost.getKey();
        MatrixCursor cursor = new MatrixCursor(new String[] { "key", "error" });
        cursor.addRow(new Object[] { key != null ? Base64.encodeToString(key, Base64.NO_WRAP) : null, null });
        return cursor;
    }
}
