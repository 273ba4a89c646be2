/*
 * Gives each caller the default shared preferences for a context, through the platform's
 * PreferenceManager.
 */
package com.cymelia.mobileprint.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences.
 */
public class PreferencesManager {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
