/*
 * Reads and writes small app settings kept in two private SharedPreferences files obtained through
 * AppStorage: one holds the geo search radius, the other holds support contact details and the geo
 * search unit flag. Every setter opens the support file, puts one string and commits it before
 * returning, so a later getter on the same file sees the value. The metric check reads no stored
 * value at all; it derives its answer from the country of the device locale.
 */
package com.cymelia.mobileprint.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.transformer.wrapper.AppStorage;

public class AppPreferences
{
    /**
     * Get the shared preferences related to geo search preferences.
     * 
     * @param c The context
     * @return The shared preferences.
     */
    private static SharedPreferences getGeoSearchPrefs(Context c)
    {
        // Fetched anew on each call and never held in a field, so every method here is static and
        // needs only a Context.
        return AppStorage.getSharedPreferences(c, "user_geo_search_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Get the geo search radius.
     * 
     * @param c The context
     * @return The radius value.
     */
    public static int getGeoSearchRadius(Context c)
    {
        // Returns 50 when no radius has been stored; no method in this class writes this key.
        return getGeoSearchPrefs(c).getInt("geo_search_radius", 50);
    }

    /**
     * Indicates if the metric unit system is used.
     * 
     * @param c The context.
     * @return True if metric otherwise false.
     */
    public static boolean usesMetricUnits(Context c)
    {    	
        // Defaults to metric and only the three country codes below switch it off, so a GB or DE
        // locale, or a locale with no country, yields true while an en_US locale yields false.
        boolean metric = true;
        String countryCode = c.getResources().getConfiguration().locale.getCountry();

        if (countryCode.equals("US") || countryCode.equals("LR") || countryCode.equals("MM"))
            metric = false;
    	
        return metric;
    }
    
    public static SharedPreferences getSupportPrefs(Context c)
    {
    	return AppStorage.getSharedPreferences(c, "support_info", Context.MODE_PRIVATE);
    }
    
    public static void setSupportEmail(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_support_email", value);
        // commit() writes before returning; its success flag is not passed back to the caller.
        editor.commit();
    }
    
    public static void setFeedbackEmail(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_feedback_email", value);
        editor.commit();
    }
    
    public static void setFaqUrl(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_faq", value);
        editor.commit();
    }
    
    public static void setGeoSearchUnitsIsMetric(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	// The unit flag is stored as a string in the support file, not in the geo search file read
    	// by getGeoSearchRadius, and usesMetricUnits does not consult it.
    	editor.putString("geo_search_units_is_metric", value);
        editor.commit();
    }
    
    public static void setSupportName(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_name", value);
        editor.commit();
    }
    
    public static String getSupportName(Context c)
    {
    	// Returns an empty string when no name has been set, so callers cannot tell an unset name
    	// from one set to empty.
    	return getSupportPrefs(c).getString("support_info_name", "");
    	    	
    }
    
    public static void setSupportPhone(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_phone", value);
        editor.commit();
    }
    
    public static void setContactUs(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_contact_us", value);
        editor.commit();
    }
    
    public static String getContactUs(Context c)
    {
    	// Empty string when unset, as with getSupportName.
    	return getSupportPrefs(c).getString("support_info_contact_us", "");
    	    	
    }
    
    public static void setSupportVersion(Context c, String value)
    {
    	SharedPreferences supportPrefs = getSupportPrefs(c);
    	SharedPreferences.Editor editor = supportPrefs.edit();
    	editor.putString("support_info_version", value);
        editor.commit();
    }
}
