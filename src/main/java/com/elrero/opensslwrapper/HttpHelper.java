/*
 * Sends one HTTP request as raw text over an SSLSocket's output stream, then parses the reply from
 * the same socket with Apache HttpCore's response parser and entity deserializer.
 * executeHttpRequest writes the request line, Host, User-Agent, the request's own headers, a blank
 * line and any entity, in that order. It then reads the status line and headers, and attaches a
 * streamed body when canResponseHaveBody allows one.
 */
package com.elrero.opensslwrapper;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.entity.EntityDeserializer;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.RequestContent;
import org.apache.http.util.CharArrayBuffer;

/**
 * Helper for sending an HTTP Request over SSL, bypassing the Java SSL layer and
 * using OpenSSL directly.
 */
public final class HttpHelper {
    private HttpHelper() {
    }

    /**
     * These two bytes end each request and header line; written alone after the headers, they end
     * the header block.
     */
    private static final byte[] CRLF = {13, 10};

    // delay (ms) before reading the response when a short, non-zero read timeout is set
    private static final int DELAY_BEFORE_READ = 100;

    /**
     * The request must be an HttpRequestBase, because its URI is read through a cast, and the
     * socket's output stream must be an SSLSocketOutputStream; otherwise a ClassCastException is
     * thrown. A returned entity is not read here: it streams from a buffer wrapping the socket.
     */
    public static HttpResponse executeHttpRequest(final SSLSocket sslSocket,
            final HttpRequest request, final org.apache.http.params.HttpParams parms)
        throws IOException, HttpException {

        // --- set up request parms based upon passed stuff...

        HttpParams params = parms;
        // A null argument gets fresh params; a passed object is changed in place by the next three
        // setters and attached to the request.
        if (params == null) {
            params = new BasicHttpParams();
        }

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUserAgent(params, "ElreRo/OpenSSLWrapper (Dalvik VM)");

        BasicLineFormatter lineFormatter = BasicLineFormatter.DEFAULT;
        request.setParams(params);

        // ---- now actually send the request

        SSLSocketOutputStream sslsos = (SSLSocketOutputStream)sslSocket.getOutputStream();

        CharArrayBuffer buffer = (new CharArrayBuffer(128));

        // send request line
        String path = ((HttpRequestBase)request).getURI().getPath();
        String query = ((HttpRequestBase)request).getURI().getQuery();
        // Example: a URI with path /a/b and query x=1 gives "/a/b?x=1"; a null or empty query
        // leaves just "/a/b".
        String pathAndQuery = !TextUtils.isEmpty(query) ? (path + "?" + query) : path;
        lineFormatter.formatRequestLine(buffer,
            new BasicRequestLine(request.getRequestLine().getMethod(),
                pathAndQuery, request.getProtocolVersion()));
        buffer.append(CRLF, 0, CRLF.length);
        // Each formatted line is encoded as UTF-8 and written in one call, so the buffer must be
        // cleared before the next line is formatted.
        sslsos.write(new String(buffer.toCharArray()).getBytes("UTF-8"));
        buffer.clear();

        // send host header
        lineFormatter.formatHeader(buffer,
            new BasicHeader("Host", sslSocket.getInetAddress().getHostName()));
        buffer.append(CRLF, 0, CRLF.length);
        sslsos.write(new String(buffer.toCharArray()).getBytes("UTF-8"));
        buffer.clear();

        lineFormatter.formatHeader(buffer,
            new BasicHeader("User-Agent", HttpProtocolParams.getUserAgent(params)));
        buffer.append(CRLF, 0, CRLF.length);
        sslsos.write(new String(buffer.toCharArray()).getBytes("UTF-8"));
        
        // add Content-Length / Transfer-Encoding headers
        new RequestContent().process(request, null);

        // The headers include any Content-Length or Transfer-Encoding just added by
        // RequestContent, which throws a ProtocolException if the request already carries either
        // header.
        for (Header header : request.getAllHeaders()) {
            // Clearing first also drops the User-Agent line still held in the buffer, so it is not
            // sent a second time.
            buffer.clear();
            lineFormatter.formatHeader(buffer, header);
            buffer.append(CRLF, 0, CRLF.length);
            sslsos.write(new String(buffer.toCharArray()).getBytes("UTF-8"));
        }

        // write CRLF to signal end of headers
        sslsos.write(CRLF);

        // --- send content, if any (e.g. POST)

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();

            if (entity != null) {
                // The entity bytes follow directly after the blank line that ends the headers.
                entity.writeTo(sslsos);
            }
        }

        // --- read response from socket

        int socketReadTimeout = sslSocket.getSoTimeout();
        // Example: a 50 ms socket timeout causes a 100 ms sleep before reading; a timeout of 0 (no
        // limit) or of 100 ms or more reads at once. An interrupt is only printed, and the read
        // still proceeds.
        if (socketReadTimeout != 0 && socketReadTimeout < DELAY_BEFORE_READ) {
            try {
                Thread.sleep(DELAY_BEFORE_READ);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // The same buffer is later handed to the deserializer, so bytes read past the headers
        // remain available for the body.
        SocketInputBuffer sib = new SocketInputBuffer(sslSocket, 8192, params);
        HttpResponseParser parser = new HttpResponseParser(sib,
            BasicLineParser.DEFAULT, new DefaultHttpResponseFactory(),
            params);
        // The parser reads the status line and headers, and throws HttpException on malformed
        // input.
        HttpResponse response = (HttpResponse)parser.parse();

        // --- read content, if response may have it

        if (canResponseHaveBody(request, response)) {
            EntityDeserializer entityDeserializer = new EntityDeserializer(
                new StrictContentLengthStrategy());
            // The strategy picks chunked, Content-Length or read-until-close framing from the
            // response headers.
            HttpEntity entity = entityDeserializer.deserialize(sib, response);
            response.setEntity(entity);
        }

        return response;
    }

    private static boolean canResponseHaveBody(final HttpRequest request,
            final HttpResponse response) {
        if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            return false; // head-response has no body
        }

        // informational (1xx), 204 (No Content), 304 (Not Modified) and
        // 205 (Reset Content) responses have no body
        int status = response.getStatusLine().getStatusCode();
        // Example: 101, 204, 205 and 304 give false, while 200 or 404 gives true.
        if (status < 200 ||
                status == 204 ||
                status == 304 ||
                status == 205) {
            return false;
        }

        return true;
    }
}
