package com.cymelia.mobileprint;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Base of the public-print clients: the service's holder and the building of addresses and bodies.
 */
public abstract class BaseRestClient {
	protected ListItem record;

	public BaseRestClient(ListItem record) {
		this.record = record;
	}

	protected URI buildUri(String url) throws URISyntaxException {
		return new URI(url);
	}

	protected HttpEntity createEntity(String json) throws UnsupportedEncodingException {
		return new StringEntity(json, "UTF-8");
	}
}
