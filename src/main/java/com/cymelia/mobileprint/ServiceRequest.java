package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Sends requests to servers.
 * <p>Inherits request methods from <code>ApiRequest</code>.</p>
 */
public class ServiceRequest extends ApiRequest {

    /**
     * Initializes a ServiceRequest object.
     *
     * @param config Configuration.
     */
    public ServiceRequest(PrintItem2 config) {
        super(config);
    }

    /**
     * Retrieves user information by email address.
     *
     * @param email Email address of the user to look up.
     * @param resetCompanyCode If true, the request asks the server to reset the company code.
     * @return Server response.
     */
    public HttpResponse lookupEmail(String email, boolean resetCompanyCode) {
        String baseUrl = deviceInfo.getBaseUrl();
        String url = String.format("%s%s%s", baseUrl, "EmailLookup/email=", email);

        if (resetCompanyCode == true)
            url += "?resetCompanyCode=true";

        // Stays null when the request cannot be built or sent. Failures are only logged.
        HttpResponse result = null;
        try {
            HttpGet httpGet = new HttpGet(createUri(url));
            httpGet.setHeader("Accept", CONTENT_TYPE);
            applyHeaders(httpGet);

            HttpRequestExecutor scheme = new HttpRequestExecutor(deviceInfo, httpGet.getURI().getHost());
            result = scheme.execute(httpGet);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    /**
     * Posts an HTTP request.
     *
     * @param url          HTTP POST address.
     * @param jsonDataBody Data to post.
     * @return Server response.
     */
    public HttpResponse postJson(String url, String jsonDataBody) {
        HttpResponse result = null;
        // A null body returns null without sending any request.
        if (jsonDataBody != null) {
            try {
                HttpPost httpPost = new HttpPost(createUri(url));
                httpPost.setHeader("Accept", CONTENT_TYPE);
                httpPost.setHeader("Content-Type", CONTENT_TYPE);
                applyHeaders(httpPost);
                StringEntity entity = new StringEntity(jsonDataBody);
                httpPost.setEntity(entity);

                URI uri = httpPost.getURI();
                HttpRequestExecutor scheme = new HttpRequestExecutor(deviceInfo, uri.getHost());
                result = scheme.execute(httpPost);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }

    /**
     * Reads data.
     *
     * @param url Target URL.
     * @return Server response.
     */
    public HttpResponse sendGet(String url) {
        HttpResponse result = null;
        // A null URL returns null without sending any request.
        if (url != null) {
            try {
                HttpGet httpGet = new HttpGet(createUri(url));
                httpGet.setHeader("Accept", CONTENT_TYPE);
                httpGet.setHeader("Content-Type", CONTENT_TYPE);
                applyHeaders(httpGet);

                URI uri = httpGet.getURI();
                HttpRequestExecutor scheme = new HttpRequestExecutor(deviceInfo, uri.getHost());
                result = scheme.execute(httpGet);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return result;
    }

    /**
     * Writes data.
     *
     * @param post HTTP POST object.
     * @return Server response.
     */
    public HttpResponse sendPost(HttpPost post) {
        // The caller must set the URI, body and content headers on the post beforehand. Only
        // applyHeaders is added here. Returns null on any exception.
        HttpResponse result = null;
        try {
            applyHeaders(post);
            HttpRequestExecutor scheme = new HttpRequestExecutor(deviceInfo, post.getURI().getHost());
            result = scheme.execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return result;
    }
}
