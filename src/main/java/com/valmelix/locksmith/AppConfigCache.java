/*
 * Holds the host app's configuration as a string-to-string map loaded from a content provider.
 * refresh queries the provider and swaps the new map in atomically, and getCached hands out
 * whatever map was stored last. Before the first refresh readers get an empty map, and a null
 * cursor stores an empty map too.
 */
package com.valmelix.locksmith;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Host App Configuration Cache Utility.
 */
public final class AppConfigCache {

  public static final String TAG = "AppConfig";

  private static final AtomicReference cachedConfig = new AtomicReference();

  private AppConfigCache() {}

  public static void refresh() {
    cachedConfig.set(fetchConfig());
  }

  /**
   * Returns the stored map instance itself, not a copy. When nothing is stored yet it returns a
   * new empty map on each call, and that map is never saved.
   */
  static HashMap getCached() {
    final HashMap appConfig = (HashMap) cachedConfig.get();
    final HashMap result;

    if (appConfig == null) {
      result = new HashMap();
    } else {
      result = appConfig;
    }

    return result;
  }

  private static HashMap fetchConfig() {
    final ContentResolver contentResolver =
      LockSmithWrapper.appContext.getContentResolver();
    final Uri uri = LockSmithWrapper.APP_CONFIG_URI;
    final String[] selectionArgs =
      { LockSmithWrapper.appContext.getPackageName() };
    final Cursor cursor = contentResolver.query(uri, selectionArgs, null, null, null);
    final HashMap cache = new HashMap();
    if (cursor == null) {
      Logger.w(TAG, "Did not receive app config from SAM."); 
    }
    else {
      try {
        final int keyIndex = cursor.getColumnIndex("key");
        final int valueIndex = cursor.getColumnIndex("value");
        if (cursor.moveToFirst()) {
          do {
            String key = cursor.getString(keyIndex);
            // Rows with a null key are dropped, a null value is kept, and a repeated key keeps the
            // value from the later row.
            if (key != null) {
              String value = cursor.getString(valueIndex);
              cache.put(key, value);
            }
          } while (cursor.moveToNext());
        }
      }
      finally {
        cursor.close();
      }
    }
    return cache;
  }

}
