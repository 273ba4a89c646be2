package com.cymelia.mobileprint;

import org.json.JSONObject;

public class PreviewParser {

	/**
	 * A missing PreviewInstanceId still returns an empty CodedText, not null. Only null input
	 * returns null.
	 */
	public static CodedText parsePreviewInfo(String json) {
		CodedText result = null;
		
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				
				result = new CodedText();
				result.setText(obj.getString("PreviewInstanceId"));
				result.setCode(obj.getInt("TotalPages"));
			} catch (Exception e) {
				// whatever was parsed before the failure is returned as is
			}
		}
		
		return result;
	}
}
