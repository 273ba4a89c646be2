package com.cymelia.mobileprint;

import java.io.BufferedInputStream;

/**
 * Status code and body of one response; a download holds the unread stream of the body instead.
 */
public class SiteSearchResult {
	private int statusCode;
	private String body;
	private BufferedInputStream stream;

	public SiteSearchResult(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public SiteSearchResult(int statusCode, BufferedInputStream stream) {
		this.statusCode = statusCode;
		this.stream = stream;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	public BufferedInputStream getStream() {
		return stream;
	}
}
