/*
 * Sends the HTTP calls that read the server configuration and that read or replace the user's
 * print preferences. Each method formats a URL from SCHEME_PREFIX and the configured base URL,
 * sets JSON headers, and hands the request to a new HttpRequestExecutor. None of them throws: each
 * returns null when config is null or the request fails.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class ConfigurationApi extends BaseRequest {

    /**
     * Tag for the debug log line written by setUserPreferences.
     */
    private static final String logTag = FPReflect.getSimpleName(ConfigurationApi.class);

    public ConfigurationApi(PrinterListItem config) {
        super(config);
    }

    public HttpResponse getConfiguration() {
        HttpResponse result = null;

        if (config != null) {
            // With a base URL of host/api, the path part becomes host/api/configuration, preceded
            // by SCHEME_PREFIX.
            final String url = String.format("%s%s/configuration", SCHEME_PREFIX, config.getBaseUrl());
            
            try {
                HttpGet get = new HttpGet(toUri(url));
                get.setHeader(ACCEPT_HEADER, JSON_MIME);
                result = new HttpRequestExecutor(config, url).execute(get);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }

    public HttpResponse getUserPreferences() {
        HttpResponse result = null;

        if (config != null) {
            final String url = String.format("%s%s/user/preferences", SCHEME_PREFIX, config.getBaseUrl());
            
            try {
                HttpGet get = new HttpGet(toUri(url));
                get.setHeader(ACCEPT_HEADER, JSON_MIME);
                result = new HttpRequestExecutor(config, url).execute(get);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }

    public HttpResponse setUserPreferences(PrintPreferences prefs) {
        HttpResponse result = null;

        if (config != null) {
            // Same URL as getUserPreferences, but sent as a POST whose body is the preferences
            // serialized to JSON.
            final String url = String.format("%s%s/user/preferences", SCHEME_PREFIX, config.getBaseUrl());
            
            try {
                HttpPost post = new HttpPost(toUri(url));
                post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
                post.setHeader(ACCEPT_HEADER, JSON_MIME);

                final String contents = prefs.toJsonString();
                // The full request body goes to the debug log only when the config enables
                // logging.
                if (config.isLoggingEnabled()) {
                    Logger.d(logTag, "setUserPreferences: " + contents);
                }
                post.setEntity(toStringEntity(contents));
                result = new HttpRequestExecutor(config, url).execute(post);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }

}
