package com.cymelia.mobileprint;

/**
 * Text of a JSON field as shown: null and the literal "null" become "", other text is trimmed.
 */
public class StringSanitizer {
	public static String sanitize(String value) {
		if (value == null || value.equalsIgnoreCase("null")) {
			return "";
		}
		return value.trim();
	}
}
