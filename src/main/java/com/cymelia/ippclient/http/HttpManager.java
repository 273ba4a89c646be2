/*
 * Sends one HTTP request built from a map of control entries and returns the response body as a
 * stream. Both httpRequest overloads follow the same path: build a fresh HTTP/1.1 client whose
 * route planner always connects directly, take the destination and method out of the map, then
 * send either a POST to port 631 as an IPP request or a PUT or GET through HttpTunnel.a. The
 * overloads differ only in the body: a fully buffered byte array or a stream of unknown length.
 * CloseRequestConnection shuts down the client left by the most recent call.
 */
package com.cymelia.ippclient.http;

import android.text.TextUtils;

import com.valmelix.locksmith.tunnel.HttpTunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ProxySelector;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpManager {
    private static final String TAG = "HttpManager";
    /**
     * Replaced on every httpRequest call, so only the latest client can be closed. It stays null
     * until the first call, so CloseRequestConnection must come after one.
     */
    private DefaultHttpClient m_HttpClient = null;

    /**
     * Returns the response body whatever the HTTP status, or null when the response has no entity.
     */
    public InputStream httpRequest(Map<String, String> HeaderValues, ByteArrayOutputStream byteArrayOutputStream) throws ClientProtocolException, IOException {
        InputStream inputStream = null;

        // Create HttpParams object to hold HTTP parameters.
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Create the HTTP client with these parameters
        m_HttpClient = new DefaultHttpClient(params);

        /***
         * Set up the proxy route planner
         *
         */
        ProxySelector ps = ProxySelector.getDefault();
        // The planner ignores the system ProxySelector and routes straight to the target, so a
        // configured proxy is never used for these requests.
        DefaultProxyRoutePlanner routePlanner =
                new DefaultProxyRoutePlanner(
                        m_HttpClient.getConnectionManager().getSchemeRegistry(), ps);
        m_HttpClient.setRoutePlanner(routePlanner);

        String destHost = HeaderValues.get("DEST_HOST");
        // DEST_HOST and HTTP_METHOD are removed from the caller's map, so a second call with the
        // same map finds them missing. Uri is read but left in place, and no other entries are
        // sent as headers.
        HeaderValues.remove("DEST_HOST");

        String methodName = HeaderValues.get("HTTP_METHOD");
        HeaderValues.remove("HTTP_METHOD");
        HttpResponse response = null;
        // The method must be POST, PUT or GET in any letter case; isEmpty handles a null entry
        // before equalsIgnoreCase runs.
        if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("POST")) {
            // For POST, DEST_HOST is a bare host name: the connection goes to it on port 631 over
            // plain http, and the Host header appends .local, so printer1 becomes
            // printer1.local:631. The request line carries the Uri entry.
            HttpHost mHttpHost = new HttpHost(destHost, 631, "http");
            HttpPost httpPost = new HttpPost(HeaderValues.get("Uri"));
            if (byteArrayOutputStream != null) {
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteArrayOutputStream.toByteArray());
                httpPost.setEntity(byteArrayEntity);
            }
            httpPost.setHeader("Content-Type", "application/ipp");
            httpPost.setHeader("User-Agent", "CUPS/1.7.0");
            httpPost.setHeader("Connection", "Keep-Alive");
            httpPost.setHeader("Keep-Alive", "timeout=120");
            httpPost.setHeader("Host", destHost + ".local:631");
            response = m_HttpClient.execute(mHttpHost, httpPost);
        } else if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("PUT")) {
            // For PUT and GET, DEST_HOST is used as the whole request URI, so here it must be an
            // absolute URI rather than a bare host.
            HttpPut httpPut = new HttpPut(destHost);
            if (byteArrayOutputStream != null) {
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteArrayOutputStream.toByteArray());
                httpPut.setEntity(byteArrayEntity);
            }
            httpPut.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            response = HttpTunnel.a(m_HttpClient, httpPut);
        } else if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("GET")) {
            HttpGet httpGet = new HttpGet(destHost);
            response = HttpTunnel.a(m_HttpClient, httpGet);
        }

        HttpEntity httpEntity = response.getEntity();
        if (httpEntity != null) {
            inputStream = httpEntity.getContent();
        }
        return inputStream;
    }

    public InputStream httpRequest(Map<String, String> HeaderValues, SequenceInputStream sequenceInputStream) throws ClientProtocolException, IOException {
        InputStream inputStream = null;

        // Create HttpParams object to hold HTTP parameters.
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Create the HTTP client with these parameters
        m_HttpClient = new DefaultHttpClient(params);

        /***
         * Set up the proxy route planner
         *
         */
        ProxySelector ps = ProxySelector.getDefault();
        DefaultProxyRoutePlanner routePlanner =
                new DefaultProxyRoutePlanner(
                        m_HttpClient.getConnectionManager().getSchemeRegistry(), ps);
        m_HttpClient.setRoutePlanner(routePlanner);

        String destHost = HeaderValues.get("DEST_HOST");
        HeaderValues.remove("DEST_HOST");

        String methodName = HeaderValues.get("HTTP_METHOD");
        HeaderValues.remove("HTTP_METHOD");
        HttpResponse response = null;
        if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("POST")) {
            HttpHost mHttpHost = new HttpHost(destHost, 631, "http");
            HttpPost httpPost = new HttpPost(HeaderValues.get("Uri"));
            if (sequenceInputStream != null) {
                // Length -1 marks the size as unknown, so the stream is sent as it is read instead
                // of being buffered, and it can be consumed only once.
                InputStreamEntity inputStreamEntity = new InputStreamEntity(sequenceInputStream,-1);
                httpPost.setEntity(inputStreamEntity);
            }
            httpPost.setHeader("Content-Type", "application/ipp");
            httpPost.setHeader("User-Agent", "CUPS/1.7.0");
            httpPost.setHeader("Connection", "Keep-Alive");
            httpPost.setHeader("Keep-Alive", "timeout=120");
            httpPost.setHeader("Host", destHost + ".local:631");
            response = m_HttpClient.execute(mHttpHost, httpPost);
        } else if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("PUT")) {
            HttpPut httpPut = new HttpPut(destHost);
            if (sequenceInputStream != null) {
                InputStreamEntity inputStreamEntity = new InputStreamEntity(sequenceInputStream,-1);
                httpPut.setEntity(inputStreamEntity);
            }
            httpPut.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            response = HttpTunnel.a(m_HttpClient, httpPut);
        } else if (!TextUtils.isEmpty(methodName) && methodName.equalsIgnoreCase("GET")) {
            HttpGet httpGet = new HttpGet(destHost);
            response = HttpTunnel.a(m_HttpClient, httpGet);
        }

        HttpEntity httpEntity = response.getEntity();
        if (httpEntity != null) {
            inputStream = httpEntity.getContent();
        }
        return inputStream;
    }

    //Call this function to close the connection.
    public void CloseRequestConnection() {
        // Shutting down the manager closes its connections, so any stream returned by httpRequest
        // must be fully read before this call.
        ClientConnectionManager ccm = m_HttpClient.getConnectionManager();
        ccm.shutdown();
    }
}
