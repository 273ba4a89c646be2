package com.cymelia.mobileprint;

/**
 * One print option of a public-print job, sent as key and value.
 */
public class DocumentInfo {
	private String key;
	private String value;

	public DocumentInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
