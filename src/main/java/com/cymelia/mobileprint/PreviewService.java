/*
 * Calls the preview endpoints for a preview instance: generatePreview posts PreviewJson's string
 * form to the generate path, and getPreviewImage fetches one page as JPEG using the instance id, a
 * preview session id and a page number. Failures are logged and give a null response.
 */
package com.cymelia.mobileprint;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import com.valmelix.logger.Logger;

public class PreviewService extends BaseRequest {

	public PreviewService(PrinterListItem config) {
		super(config);
	}
	
	public HttpResponse generatePreview(String previewInstanceId, PreviewJson json) {
		String urlString = String.format("%s%s/preview/%s/generate", SCHEME_PREFIX, config.getBaseUrl(), previewInstanceId);
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			// The body is json.toString() encoded as UTF-8; a null json throws here and is caught,
			// giving null.
			StringEntity entity = toStringEntity(json.toString());
			request.setEntity(entity);			
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;
	}

	public HttpResponse getPreviewImage(String previewInstanceId, String previewSessionId, int pageNumber) {
		// Locale.ENGLISH keeps %d as ASCII digits whatever the device locale, so the page number
		// in the path stays readable by the server.
		String urlString = String.format(Locale.ENGLISH, "%s%s/preview/%s/data/%s/%d",
				SCHEME_PREFIX,
				config.getBaseUrl(),
				previewInstanceId,
				previewSessionId, 
				pageNumber);
		HttpResponse response = null;
		
		try {
			HttpGet request = new HttpGet(toUri(urlString));
			request.setHeader(ACCEPT_HEADER, "image/jpeg");
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;
	}
}
