/*
 * Error reported to callbacks when a request fails, built by fromResponse from a
 * SiteSearchResult's status code and body.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.json.JSONObject;

public class ServiceError {
	private int code;
	private String detail;
	private String errorCode;
	
	public ServiceError(int code, String detail, String errorCode) {
		this.code = code;
		this.detail = detail;
		this.errorCode = errorCode;
	}
	
	public static JSONObject parseErrorJson(String s) {
		JSONObject json = null;
		
		try {
			if (s != null && s.length() > 0) {
				json = new JSONObject(s);
				// JSON that carries neither Detail nor XrxErrorCode counts as no error JSON; parse
				// failures are logged and also give null.
				if (!json.has("Detail") && !json.has("XrxErrorCode")) {
					json = null;
				}	
			}
			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return json;
	}

	public int getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	public String getErrorCode() {
		return errorCode;
	}	
	
	/**
	 * Three outcomes: -1 with no result, -2 with the raw body as detail when it isn't error JSON,
	 * otherwise the HTTP status with Detail and XrxErrorCode, which optString makes empty strings
	 * when absent.
	 */
	public static ServiceError fromResponse(SiteSearchResult result) {
		ServiceError obj = null;
		
		if (result != null) {
			JSONObject json = parseErrorJson(result.getBody());
			int code = result.getStatusCode();
			
			if (json != null) {
				String detail = json.optString("Detail");
				String errorCode = json.optString("XrxErrorCode");
				obj = new ServiceError(code, detail, errorCode);
			}
			else {
				String detail = result.getBody();
				obj = new ServiceError(-2, detail, null);
			}
		}
		else {
			obj = new ServiceError(-1, null, null);
		}
		
		return obj;
	}
}
