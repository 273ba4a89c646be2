package com.valmelix.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the device-management client's translation provider
 * (content://com.valmelix.translation/get_string): the host's text for the key given as the
 * selection, one row, or no row for a key it has no text for.
 */
public class TranslationProvider extends HostProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "text" });
        String text = LockSmithHost.texts.get(selection);
        if (text != null) {
            cursor.addRow(new Object[] { text });
        }
        return cursor;
    }
}
