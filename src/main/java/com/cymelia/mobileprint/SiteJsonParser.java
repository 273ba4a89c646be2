/*
 * Turns site JSON into DeviceDetails objects from the Page array of a paged response, from a bare
 * array, or from one object. PrinterJsonParser also calls parseSite for the nested Site of a
 * device.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteJsonParser {

    public static List<DeviceDetails> parseSiteList(String json) {
        // Null for null input, invalid JSON or a missing Page array.
        List<DeviceDetails> result = null;

        if (json != null) {
            try {
                JSONObject jsonSites = new JSONObject(json);
                result = parseSiteArray(jsonSites.getJSONArray("Page"));
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }
    
    public static List<DeviceDetails> parseSiteArray(JSONArray array) {
        // Unlike parseDeviceArray in PrinterJsonParser, any error here throws away the partial
        // list and returns null, and a null array also gives null.
        List<DeviceDetails> result = new ArrayList<>();
        
        try {
            for (int i = 0; i < array.length(); i++) {
                DeviceDetails site = parseSite(array.getJSONObject(i));
                
                if (site != null) {
                    result.add(site);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            result = null;
        }
        
        return result;
    }
    
    public static DeviceDetails parseSite(JSONObject object) {
        // Null only for a null object. Otherwise each field gets a default: an empty string, NaN
        // for missing coordinates, or 0 for the device count.
        DeviceDetails site = null;
        
        if (object != null) {
            site = new DeviceDetails();
            
            site.setName(StringSanitizer.sanitize(object.optString("Name")));
            site.setModel(StringSanitizer.sanitize(object.optString("Id")));
            // The address parts go into the setters exactly as written, for example StreetAddress1
            // into setSerialNumber, City into setHostname and PostalCode into setStatus.
            site.setSerialNumber(StringSanitizer.sanitize(object.optString("StreetAddress1")));
            site.setFirmwareVersion(StringSanitizer.sanitize(object.optString("StreetAddress2")));
            site.setIpAddress(StringSanitizer.sanitize(object.optString("StreetAddress3")));
            site.setHostname(StringSanitizer.sanitize(object.optString("City")));
            site.setLocation(StringSanitizer.sanitize(object.optString("StateProvince")));
            site.setProfileId(StringSanitizer.sanitize(object.optString("Country")));
            site.setStatus(StringSanitizer.sanitize(object.optString("PostalCode")));

            site.setLatitude(object.optDouble("GPSLatitude"));
            site.setLongitude(object.optDouble("GPSLongitude"));
            site.setPort(object.optInt("AvailableDeviceCount"));
        }
        
        return site;
    }

}
