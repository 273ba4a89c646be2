/*
 * Exposes an HTTP resource as a random-access media source. A read that continues at the current
 * position reuses the open stream, and a read at any other offset reconnects with a Range request.
 * Connections come from HttpTunnel.openConnection, redirects are followed in a loop capped at 20,
 * and the total size is taken from Content-Range or Content-Length.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

class HttpMediaDataSource extends BaseMediaDataSource {

    private static final String TAG = "HttpDataSource";
    private static final boolean ENABLE_LOGGING = false;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int HTTP_TEMPORARY_REDIRECT = 307;
    private static final int MAX_REDIRECTS = 20;

    private Map headers;
    private URL url;
    private final URL originalUrl;

    /**
     * size stays -1 while unknown; a position of -1 means no stream is open, so the next read
     * reconnects.
     */
    private long size = -1;
    private long position = -1;
    private boolean followRedirects = true;
    private boolean allowCrossProtocol = true;

    private HttpURLConnection connection;
    private InputStream stream;

    /**
     * A malformed URL is logged and leaves url null, so every later connection attempt fails with
     * "Invalid url". originalUrl keeps the starting address for resets.
     */
    HttpMediaDataSource(String sUrl, Map headers) {
        this.headers = headers;
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "can't parse url", e);
        }
        originalUrl = url;
    }

    /**
     * When not connected, opens at offset 0 to learn the size; returns -1 if the server gave no
     * length.
     */
    @Override
    public synchronized long getSize() throws IOException {
        HttpURLConnection c = connection;
        if (c == null) {
            openConnection(0);
        }
        return size;
    }

    /**
     * Example: after 4096 bytes have been read from offset 0, position is 4096; a read at 4096
     * reuses the stream, while a read at 10000 reconnects with "Range: bytes=10000-". An
     * end-of-stream -1 is returned as 0, and a short read returns whatever stream.read delivered.
     */
    @Override
    public synchronized int readAt(long i, byte[] buffer, int offset, int size)
            throws IOException {

        if (i != position) {
            openConnection(i);
        }
        int size2 = stream.read(buffer, offset, size);
        if (size2 == -1) {
            size2 = 0;
        }
        position += size2;
        return size2;
    }

    /**
     * Clearing url makes any later connection attempt fail with "Invalid url".
     */
    @Override
    public synchronized void close() {
        disconnect();
        headers = null;
        url = null;
        super.close();
    }

    private void disconnect() {
        if (connection != null) {
            stream = null;
            connection.disconnect();
            connection = null;
            position = -1;
        }
    }

    /**
     * Drops any current connection first. Each pass of the loop is one request: redirect codes
     * loop again, and any other code leaves through a return or an exception.
     */
    private void openConnection(long targetPosition) throws IOException {
        disconnect();
        try {
            URL url2 = url;
            if (url2 == null) {
                throw new IOException("Invalid url");
            }
            int redirectCount = 0;

            HttpURLConnection c;
            while (true) {
                c = (HttpURLConnection) HttpTunnel.openConnection(url2);
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setInstanceFollowRedirects(followRedirects);
                if (headers != null) {
                    for (Map.Entry pair : (Set<Map.Entry>) headers.entrySet()) {
                        c.setRequestProperty((String) pair.getKey(),
                                (String) pair.getValue());
                    }
                }
                // Offset 0 sends no Range header, so the server answers 200 with the full length.
                if (targetPosition > 0) {
                    c.setRequestProperty("Range", "bytes=" + targetPosition + "-");
                }

                int responseCode = c.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_MULT_CHOICE:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HTTP_TEMPORARY_REDIRECT:

                        if (++redirectCount > MAX_REDIRECTS) {
                            throw new IOException("Too many redirects: "
                                    + redirectCount);
                        }

                        String method = c.getRequestMethod();
                        // A 307 must repeat the original method, so it is followed only for GET or
                        // HEAD requests.
                        if (responseCode == HTTP_TEMPORARY_REDIRECT &&
                                !method.equals("GET") && !method.equals("HEAD"))
                        {
                            throw new IOException("Invalid redirect");
                        }

                        String location = c.getHeaderField("Location");
                        if (location == null) {
                            throw new IOException("Invalid redirect");
                        }
                        // Location is resolved against the current url field, so relative
                        // locations work; only http and https targets are accepted.
                        url2 = new URL(url, location);
                        if (!url2.getProtocol().equals("https") &&
                                !url2.getProtocol().equals("http")) {
                            throw new IOException("Unsupported protocol redirect");
                        }

                        boolean sameProtocol = url.getProtocol().equals(url2.getProtocol());
                        if (!allowCrossProtocol && !sameProtocol) {
                            throw new IOException("Cross-protocol redirects are disallowed");
                        }

                        boolean sameHost = url.getHost().equals(url2.getHost());
                        if (!followRedirects && !sameHost) {
                            throw new IOException("Cross-domain redirects are disallowed");
                        }
                        // Redirects other than 307 replace url for later requests; a 307 affects
                        // only this request.
                        if (responseCode != HTTP_TEMPORARY_REDIRECT) {
                            url = url2;
                        }
                        c.disconnect();
                        break;

                    default:
                        // With followRedirects set, url goes back to originalUrl, so the next
                        // reconnect starts again from the first address.
                        if (followRedirects) {
                            url = originalUrl;
                        }
                        // Example: "Content-Range: bytes 1000-4999/5000" gives a size of 5000. A
                        // missing slash or a non-numeric total such as "*" leaves size at -1.
                        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            String temp = c.getHeaderField("Content-Range");
                            size = -1;
                            if (temp != null) {
                                int slash = temp.lastIndexOf('/');
                                if (slash >= 0) {
                                    try {
                                        size = Long.parseLong(temp.substring(slash + 1));
                                    } catch (NumberFormatException e) {
                                        Logger.e(TAG, "can't parse total size", e);
                                    }
                                }
                            }
                        } else if (responseCode == HttpURLConnection.HTTP_OK) {
                            size = c.getContentLength();
                        } else {
                            c.disconnect();
                            throw new IOException();
                        }

                        // A 200 reply to a range request means the server ignored Range and its
                        // stream would start at byte 0; it is rejected so that bytes are never
                        // returned for the wrong offset.
                        if (targetPosition > 0
                                && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            c.disconnect();
                            throw new IOException("expected partial response");
                        }
                        InputStream stream = new BufferedInputStream(c.getInputStream());
                        connection = c;
                        this.stream = stream;
                        position = targetPosition;
                        return;
                }
            }
        } catch (IOException e) {
            // On any failure the state resets to disconnected with an unknown size, so the next
            // readAt reconnects.
            size = -1;
            position = -1;
            stream = null;
            connection = null;
            throw e;
        }
    }
}
