package com.valmelix.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for the device-management client's configuration provider
 * (content://com.valmelix.config/...). isLockSmithValid, the licence, always answers "false": no
 * licence is held here. appConfig answers the administrator's key/value rows; every other path
 * answers the host's switch of that name, or no cursor when it is not set.
 */
public class ConfigProvider extends HostProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = uri.getLastPathSegment();
        MatrixCursor cursor;
        if ("isLockSmithValid".equals(name)) {
            cursor = new MatrixCursor(new String[] { "value" });
            cursor.addRow(new Object[] { "false" });
        } else if ("appConfig".equals(name)) {
            cursor = new MatrixCursor(new String[] { "key", "value" });
            for (Map.Entry<String, String> entry : LockSmithHost.appConfig.entrySet()) {
                cursor.addRow(new Object[] { entry.getKey(), entry.getValue() });
            }
        } else if (name != null && LockSmithHost.flags.containsKey(name)) {
            cursor = new MatrixCursor(new String[] { "value" });
            cursor.addRow(new Object[] { LockSmithHost.flags.get(name) });
        } else {
            cursor = null;
        }
        return cursor;
    }
}
