/*
 * Reads two server responses: the support info and the user's print preferences. The support info
 * holds contact strings and a map of print features keyed by file extension, built from the
 * SupportedMimeTypes array. parseSupportInfo takes both parts from one object and passes them to
 * buildSupportInfo, which needs SupportInfo but accepts a missing MIME list.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Parses support information objects.
public class SupportInfoParser {
    
    // Parses the support info object and the supported MIME types.
    public static ServiceEndpoints parseSupportInfo(String json) {
        // Null for null input, unparsable text, or a response without a SupportInfo object.
        ServiceEndpoints endpoints = null;
        
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject supportObject = jsonObject.optJSONObject("SupportInfo");
                JSONArray mimeTypes = getSupportedMimeTypes(jsonObject);
                endpoints = buildSupportInfo(supportObject, mimeTypes);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        
        return endpoints;
    }
    
    /**
     * A missing or non-array SupportedMimeTypes becomes null, which later gives an empty feature
     * map.
     */
    private static JSONArray getSupportedMimeTypes(JSONObject object) {
        JSONArray mimeTypes;
        
        try {
            mimeTypes = object.getJSONArray("SupportedMimeTypes");
        } catch (JSONException e) {
            mimeTypes = null;
        }
        
        return mimeTypes;
    }
    
    private static ServiceEndpoints buildSupportInfo(JSONObject object, JSONArray mimeTypes) throws JSONException {
        // Contact strings that are absent become empty strings.
        return object != null
                ? new ServiceEndpoints(
                        object.optString("Email"),
                        object.optString("Feedback"),
                        object.optString("FAQ"),
                        object.optString("Help"),
                        object.optString("CompanyName"),
                        object.optString("Phone"),
                        object.optString("Version"),
                        object.optString("Contact"),
                        parseFeatureSupport(mimeTypes))
                : null;
    }
    
    /**
     * Entries without FeatureSupport are skipped, an entry with no FileExtension gets an empty
     * key, and a repeated extension overwrites the earlier entry. A non-object element throws, so
     * parseSupportInfo returns null.
     */
    private static Map<String, PrintFeatures> parseFeatureSupport(JSONArray mimeTypes) throws JSONException {
        Map<String, PrintFeatures> supportedTypes = new HashMap<>();
        
        if (mimeTypes != null) {
            for (int i = 0; i < mimeTypes.length(); i++) {
                JSONObject object = mimeTypes.getJSONObject(i);
                JSONObject features = object.optJSONObject("FeatureSupport");
                
                if (features != null) {
                    // Features are keyed by file extension
                    final String extension = object.optString("FileExtension");
                    
                    // PageRange is read as an int that is 0 when missing, while the other features
                    // are booleans that default to false.
                    supportedTypes.put(extension, new PrintFeatures(extension,
                            features.optBoolean("Plex"),
                            features.optBoolean("Stapling"),
                            features.optBoolean("Scaling"),
                            features.optBoolean("Preview"),
                            features.optBoolean("Print"),
                            features.optBoolean("Color"),
                            features.optInt("PageRange")));
                }
            }
        }
        
        return supportedTypes;
    }

    /**
     * Needs a PrintPreferences object with all three keys, and anything missing gives null. The
     * constructor takes color, staple, duplex, while PrinterJsonParser passes color, duplex,
     * staple to setJobPreferences.
     */
    public static PrintPreferences parsePrintPreferences(String json) {
        PrintPreferences result = null;

        try {
            final JSONObject prefObject = new JSONObject(json);
            final JSONObject object = prefObject.getJSONObject("PrintPreferences");
            result = new PrintPreferences(object.getBoolean("ColorSetting"), object.getBoolean("StapleSetting"), object.getInt("DuplexSetting"));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
}
