/*
 * Converts device JSON from the server into PrintJob2 objects, and status JSON into a
 * SearchRequest. parseDeviceList and parseDevice parse text and delegate to parseDeviceArray and
 * parseDeviceObject. parseDeviceObject copies fields onto setters, including the nested
 * DeviceModel, Manufacturer, Site, Accounting and PrintOptionDefaults objects, and reads Site
 * through SiteJsonParser.parseSite. Errors are logged, not thrown.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterJsonParser {
    
    // Parses a paged collection of device info objects.
    public static List<PrintJob2> parseDeviceList(String listJson) {
        // Stays null when the input is null, is not a JSON object or has no Page array, while an
        // empty Page gives an empty list.
        List<PrintJob2> printers = null;
        
        if (listJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(listJson);
                printers = parseDeviceArray(jsonObject.getJSONArray("Page"));
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        
        return printers;
    }
    
    // Parses an array of device objects.
    public static List<PrintJob2> parseDeviceArray(JSONArray array) {
        // A null array or an element that is not an object ends the loop in the catch, and the
        // devices parsed before it are still returned.
        List<PrintJob2> printers = new ArrayList<PrintJob2>();
        
        try {
            for (int i = 0; i < array.length(); i++) {
                PrintJob2 printer = parseDeviceObject(array.getJSONObject(i));
                
                if (printer != null) {
                    printers.add(printer);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        
        return printers;
    }
    
    public static PrintJob2 parseDevice(String json) {
        // Null for null input or for text that is not a JSON object.
        PrintJob2 result = null;
        
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                result = parseDeviceObject(object);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        
        return result;
    }
    
    // Parses a printer object.
    public static PrintJob2 parseDeviceObject(JSONObject object) {
        // Top-level fields are read with opt methods, so a missing key gives an empty string,
        // false or 0 instead of an exception. Keys map onto the setters exactly as written, for
        // example Id to setOwner and SerialNumber to setThumbnailUrl.
        PrintJob2 printer = new PrintJob2();
        
        printer.setOwner(StringSanitizer.sanitize(object.optString("Id")));
        printer.setDocumentName(StringSanitizer.sanitize(object.optString("Name")));
        printer.setThumbnailUrl(StringSanitizer.sanitize(object.optString("SerialNumber")));
        printer.setMimeType(StringSanitizer.sanitize(object.optString("EmailAddress")));
        printer.setBookletPrint(object.optBoolean("IsFavorite"));

        printer.setStaplePrint(object.optBoolean("StapleSupport"));
        printer.setDuplexPrint(object.optBoolean("DuplexSupport"));
        printer.setPunchPrint(object.optBoolean("LongEdgeBindingDuplexSupported"));
        printer.setFoldPrint(object.optBoolean("ShortEdgeBindingDuplexSupported"));

        printer.setJobPriority(object.optInt("AccessType"));
        printer.setJobName(object.optString("ReferenceId"));
        
        final JSONObject deviceModel = object.optJSONObject("DeviceModel");
        if (deviceModel != null) {
            printer.setDescription(StringSanitizer.sanitize(deviceModel.optString("Name")));
            printer.setColorPrint(deviceModel.optBoolean("IsColor"));

            try {
                // Strict getters are used here, so one malformed media entry leaves the whole list
                // unset rather than partly filled.
                final JSONArray mediaArray = deviceModel.getJSONArray("MediaSizes");
                final List<MediaSpec> mediaSpecs = new ArrayList<>();
                for (int i = 0; i < mediaArray.length(); i++) {
                    mediaSpecs.add(parseMediaSize(mediaArray.getJSONObject(i)));
                }

                printer.setPages(mediaSpecs);
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
        }

        try {
            // Set before the strict reads below, so it keeps its value even when
            // PasscodeSecurePrint is missing or incomplete.
            printer.setCollated(object.optBoolean("PasscodeSecurePrintRequired", false));

            if (deviceModel != null) {
                final JSONObject secureObject = deviceModel.getJSONObject("PasscodeSecurePrint");
                // Passes the support mode, minimum length and maximum length in that order, and
                // all three keys must be present for the layout to be set.
                printer.setLayout(secureObject.getInt("SecurePrintSupport"), secureObject.getInt("MinLength"), secureObject.getInt("MaxLength"));
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        
        final JSONObject manufacturer = object.optJSONObject("Manufacturer");
        if (manufacturer != null) {
            printer.setFileName(StringSanitizer.sanitize(manufacturer.optString("Name")));
        }
        
        final JSONObject deviceSite = object.optJSONObject("Site");
        if (deviceSite != null) {
            // parseSite returns a non-null object for a non-null input, so its getters are copied
            // directly onto the setters below.
            final DeviceDetails site = SiteJsonParser.parseSite(deviceSite);
            printer.setMediaSizeId(site.getName());
            printer.setPreviewUrl(site.getSerialNumber());
            printer.setQueueName(site.getFirmwareVersion());
            printer.setPrinterId(site.getIpAddress());
            printer.setDeviceName(site.getHostname());
            printer.setUserName(site.getLocation());
            printer.setAccountId(site.getStatus());
            printer.setAccountName(site.getProfileId());
            printer.setPageWidth(site.getLatitude());
            printer.setPageHeight(site.getLongitude());
        }
        
        // 0 when AccountingSystem is absent, and an Accounting object, when present, is wrapped
        // whole in a UiParameterSet.
        printer.setCopies(object.optInt("AccountingSystem", 0));
        final JSONObject accountingParameters = object.optJSONObject("Accounting");
        if (accountingParameters != null) {
            printer.setUiParams(new UiParameterSet(accountingParameters));
        }
        printer.setSecurePrintCode(parseEulaUrl(object));

        final JSONObject printOptions = object.optJSONObject("PrintOptionDefaults");
        if (printOptions != null) {
            printer.setJobPreferences(printOptions.optBoolean("ColorSetting"), printOptions.optInt("DuplexSetting"), printOptions.optBoolean("StapleSetting"));
        }

        // A missing LockType reads as 0 before DeviceLockType.fromValue converts it.
        DeviceLockType settings = DeviceLockType.fromValue(object.optInt("LockType", 0));
        printer.setSettings(settings);
        
        return printer;
    }

    /**
     * Every key is required, and a missing one throws to the MediaSizes loop in parseDeviceObject.
     * The display name is passed to MediaSpec twice.
     */
    private static MediaSpec parseMediaSize(JSONObject object) throws JSONException {
        final String label = object.getString("DisplayName");
        final String value = object.getString("Id");
        final double lengthInInches = object.getDouble("LengthInInches");
        final double lengthInMillimeters = object.getDouble("LengthInMillimeters");
        final double widthInInches = object.getDouble("WidthInInches");
        final double widthInMillimeters = object.getDouble("WidthInMillimeters");
        final int unitOfMeasure = object.getInt("OriginalUnitOfMeasure");

        return new MediaSpec(label, label, value, unitOfMeasure, lengthInInches, widthInInches, lengthInMillimeters, widthInMillimeters);
    }

    private static String parseEulaUrl(JSONObject object) {
        final JSONObject subResourceUris = object.optJSONObject("SubResourceUris");
        // When SubResourceUris exists but has no EULA key, optString returns an empty string, not
        // null.
        if (subResourceUris == null) {
            return null;
        } else {
            return subResourceUris.optString("EULA");
        }
    }

    public static SearchRequest parseStatus(String json) {
        // Starts as status type 0 with an empty value, which is returned unchanged if the text
        // fails to parse, and missing keys in valid JSON give the same defaults.
        SearchRequest result = new SearchRequest(0, "");
        
        try {
            final JSONObject object = new JSONObject(json);
            result = new SearchRequest(object.optInt("StatusType", 0), object.optString("StatusValue", ""));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        
        return result;
    }

}
