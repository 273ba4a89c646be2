/*
 * Turns a device settings JSON object into a PrintSettings: eight boolean flags and a lock type
 * read with lenient getters, plus an optional certificate validation flag. Input that is null or
 * not a JSON object yields null.
 */
package com.cymelia.mobileprint;

import org.json.JSONException;
import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class DeviceSettingsParser {
	
	public static PrintSettings parseSettings(String json) {
		PrintSettings settings = null;
		
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				if (obj == null) {
					settings = null;
				}
				else {
					// optBoolean yields false for a missing or unreadable key, so absent flags
					// read as disabled.
					boolean printingEnabled = obj.optBoolean("PublicPrintEnabled");;
					boolean jobHistoryEnabled = obj.optBoolean("JobHistoryEnabled");
					boolean previewEnabled = obj.optBoolean("PreviewEnabled");
                    boolean hasEmailServer = obj.optBoolean("HasEmailServerInfo");
                    boolean hasSupportedMimeTypes =  obj.optBoolean("HasSupportedMimeTypes");
                    boolean inAppEmailEnabled = obj.optBoolean("InAppEmailPrintingEnabled");
                    boolean printbackEnabled = obj.optBoolean("PrintbackEnabled");
                    boolean userPreferencesEnabled = obj.optBoolean("UserPreferencesEnabled");

                    // optInt yields 0 when the key is missing, and that 0 is what
                    // DeviceLockType.fromValue then receives.
                    int dlsValue = obj.optInt("DeviceLockSupport");
                    DeviceLockType deviceLockType = DeviceLockType.fromValue(dlsValue);
					
					// Stays false when CertificateValidationEnabled is absent from the object.
					boolean validateCertificateEnabled = false;
					if (obj.has("CertificateValidationEnabled"))
					    validateCertificateEnabled = obj.optBoolean("CertificateValidationEnabled");

					
					settings = new PrintSettings(printingEnabled,
													jobHistoryEnabled,
													previewEnabled,
													hasEmailServer,
													hasSupportedMimeTypes,
													inAppEmailEnabled,
													printbackEnabled,
													userPreferencesEnabled,
													deviceLockType,
													validateCertificateEnabled );
				}
			} catch (JSONException e) {
				// Parse failures are logged and settings stays null.
				Logger.printStackTrace(e);
			}
		}
		
		return settings;
	}
}
