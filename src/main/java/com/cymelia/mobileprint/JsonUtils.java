package com.cymelia.mobileprint;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers that read JSONObject values, returning null instead of throwing.
 */
public class JsonUtils {

	@SuppressWarnings("unchecked")
	public static <T> T getJsonValue(String key, JSONObject json) {
		T out = null;
		if (json != null && !json.isNull(key)){
			try {
				out = (T) json.get(key); 
			} catch (Exception e) {
				
			}
			
		}
		
		return out;
	}
	
	public static Date getJsonDate(String key, JSONObject json) {
		Date date = null; 
		String strDate = getJsonValue(key, json);
		
		if (strDate != null) {
			try {
				// Strips the wrapper and any zone offset: "/Date(1700000000000+0100)/" becomes
				// "1700000000000", read as epoch milliseconds. A string that doesn't match stays
				// unchanged and is parsed whole; anything non-numeric yields null.
				Pattern pattern = Pattern.compile("\\/(Date\\((.*?)([\\+|\\-].*)?\\))\\/");
		    Matcher matcher = pattern.matcher(strDate);
		    String dateString = matcher.replaceAll("$2");
				date = new Date(new Long(dateString));
			} catch (Exception e) {
				
			}
		}
		
		return date;
	}
}
