/*
 * Fetches the email defaults under the configuration path with a JSON GET built from the
 * configured base URL and executed by HttpRequestExecutor.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import com.valmelix.logger.Logger;

public class EmailDefaultsRequest extends BaseRequest {
	
	public EmailDefaultsRequest(PrinterListItem config) {
		super(config);
	}
	
	public HttpResponse getEmailDefaults() {
		String urlString = String.format("%s%s/configuration/emaildefaults", SCHEME_PREFIX, config.getBaseUrl());
		HttpResponse response = null;
		
		try {
			HttpGet request = new HttpGet(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		// Null if building the URI or the call threw; the exception is logged, not rethrown.
		return response;
	}

}
