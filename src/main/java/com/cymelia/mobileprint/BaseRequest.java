/*
 * Shared base for the HTTP request classes: holds the printer configuration they read the base URL
 * from, the header names and MIME strings they set, and helpers that build a UTF-8 body and a URI.
 */
package com.cymelia.mobileprint;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.entity.StringEntity;

public class BaseRequest {
	public static String SCHEME_PREFIX = "https://";
	public static String AUTH_HEADER = "XrxAuth";
	public static String ACCEPT_HEADER = "Accept";
	public static String CONTENT_TYPE_HEADER = "Content-Type";
	public static String AUTHORIZATION_HEADER = "Authorization";
	public static String HOST_HEADER = "Host";
	public static String FILENAME_HEADER = "Filename";
	public static String JSON_MIME = "application/json";
	public static String JSON_UTF8_MIME = "application/json; charset=utf-8";
	
	protected PrinterListItem config;
	
	public BaseRequest(PrinterListItem config) {
		this.config = config;
	}

	public StringEntity toStringEntity(String data) throws UnsupportedEncodingException {
		// Encodes the body as UTF-8, matching the charset named in JSON_UTF8_MIME.
		return new StringEntity(data, "UTF-8");
	}
	
	protected URI toUri(String url) throws URISyntaxException {
		return new URI(url);
	}
}
