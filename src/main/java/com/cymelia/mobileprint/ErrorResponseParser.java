/*
 * Builds a ServiceError from a site search result: code -1 when there is none, -2 with the raw
 * body when the body is not a recognised error JSON, else the HTTP status with Detail and
 * XrxErrorCode.
 */
package com.cymelia.mobileprint;

import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class ErrorResponseParser {
	public static ServiceError parseResponse(SiteSearchResult siteSearchResult) {
		ServiceError error = null;
		
		if (siteSearchResult != null) {
			
			JSONObject json = parseErrorJson(siteSearchResult.getBody());
			int errorCode = siteSearchResult.getStatusCode();
			
			if(json == null) {
				String message = siteSearchResult.getBody();
				error = new ServiceError(-2, message, null);
			}
			else {
				
				String message = json.optString("Detail");
				String xrxErrorCode = json.optString("XrxErrorCode");
				error = new ServiceError(errorCode, message, xrxErrorCode);
			}
		}
		else {
			error = new ServiceError(-1, null, null);
		}
		
		return error;
	}

	public static JSONObject parseErrorJson(String errorJson) {
		
		JSONObject result = null;
		if (null != errorJson && errorJson.length() > 0) {
			try {
				JSONObject json = new JSONObject(errorJson);
				
				// Only objects carrying Detail or XrxErrorCode count as errors; other JSON, empty
				// or null text, and text that fails to parse all yield null.
				if (json.has("Detail") || json.has("XrxErrorCode")) {
					result = json;
				}
				
			} catch (Exception ex) {
				Logger.printStackTrace(ex);
			}
		}
		
		return result;
	}
}
