package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Obtains server configuration information from JSON formatted data.
 * <p>Inherits request methods from <code>ApiRequest</code>.</p>
 */
public class ConfigRequest extends ApiRequest {

    /**
     * Initializes a ConfigRequest object.
     *
     * @param config Configuration.
     */
    public ConfigRequest(PrintItem2 config) {
        super(config);
    }

    /**
     * Reads a JSON formatted configuration data.
     *
     * @param url Server URL.
     * @return Server response.
     */
    public HttpResponse fetchConfiguration(String url) {
        // Returns null if the URI cannot be built or the request throws. The exception is logged.
        HttpResponse result = null;
        try {
            HttpGet httpget = new HttpGet(createUri(url));

            httpget.setHeader("Accept", CONTENT_TYPE);
            String hostName = httpget.getURI().getHost();
            // The Host header is set explicitly from the parsed URI's host.
            httpget.setHeader("Host", hostName);
            applyHeaders(httpget);

            // This executor receives the full URL, whereas ServiceRequest passes only the host.
            HttpRequestExecutor scheme = new HttpRequestExecutor(deviceInfo, url);
            result = scheme.execute(httpget);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
}
