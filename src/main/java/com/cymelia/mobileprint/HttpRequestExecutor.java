/*
 * Sends HTTP requests through one shared Apache client, built on first use and rebuilt after the
 * certificate setting changes. getClient registers plain sockets for http and TlsSocketFactory for
 * https in a pool that allows eight connections per route. execute sets the timeouts, the proxy
 * and the missing headers from the holder, then runs the request on that client. The static client
 * and the validation flag are read and changed only inside methods synchronized on the class.
 */
package com.cymelia.mobileprint;

import android.content.Context;

import com.valmelix.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Sends one request of the service clients. The holder gives the proxy (when it is on), the token
 * (XrxAuth) and the app id (appid) where the request does not set them itself. While certificate
 * validation is off, any server certificate and host name is accepted.
 */
public class HttpRequestExecutor {
	private static final String TAG = "HttpRequestExecutor";
	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds: 60 seconds.
	 */
	private static final int TIMEOUT = 60000;
	/**
	 * True by default; when false, the next client built uses TrustAll and skips the host name
	 * check.
	 */
	private static boolean certValidationEnabled = true;
	/**
	 * Null means the next getClient call builds a new client.
	 */
	private static CloseableHttpClient client;

	private ListItem holder;
	/**
	 * Used only in the log line; when it is null, the request URI is logged instead.
	 */
	private String url;

	public HttpRequestExecutor(ListItem holder, String url) {
		this.holder = holder;
		this.url = url;
	}

	/**
	 * Builds the client before the first request; the context is not used.
	 */
	public static void init(Context context) {
		getClient();
	}

	public static synchronized void setCertValidationEnabled(boolean enabled) {
		// Only a real change drops the client, so setting the same value keeps the pool; requests
		// after a change get a client built with the new setting.
		if (enabled != certValidationEnabled) {
			certValidationEnabled = enabled;
			client = null;
		}
	}

	private static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			// The platform's default TLS factory, replaced only when validation is off and the
			// TrustAll context could be created.
			SSLSocketFactory tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
			if (!certValidationEnabled) {
				try {
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, new TrustManager[] { new TrustAll() }, null);
					tls = context.getSocketFactory();
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new TlsSocketFactory(tls, certValidationEnabled)).build();
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
			// At most 8 connections at once to the same route.
			manager.setDefaultMaxPerRoute(8);
			// useSystemProperties lets JVM settings such as a system proxy apply; a proxy from the
			// holder is set per request in execute.
			client = HttpClientBuilder.create().useSystemProperties().setConnectionManager(manager).build();
		}
		return client;
	}

	/**
	 * TLS on a connected socket; the host name is checked only while certificate validation is on.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		private SSLSocketFactory factory;
		/**
		 * Copied from the validation flag when the client is built, so it changes only with a new
		 * client.
		 */
		private boolean verifyHost;

		TlsSocketFactory(SSLSocketFactory factory, boolean verifyHost) {
			this.factory = factory;
			this.verifyHost = verifyHost;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// An unconnected plain socket; TLS is layered on it only after connectSocket has
			// connected it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException {
			// The pool may pass in a socket; otherwise one is made here.
			Socket plain = socket != null ? socket : createSocket(context);
			if (local != null) {
				plain.bind(local);
			}
			plain.connect(remote, timeout);
			// The host name, not the resolved address, is passed as the TLS target, so the host
			// check compares the certificate with the name the request used.
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
			if (verifyHost) {
				SSLParameters parameters = ssl.getSSLParameters();
				// The "HTTPS" endpoint identification makes the handshake compare the certificate
				// with the host name.
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(parameters);
			}
			// The handshake runs here, so a certificate or host failure is thrown while connecting
			// rather than at the first read.
			ssl.startHandshake();
			return ssl;
		}
	}

	/**
	 * Accepts every certificate chain without a check and lists no accepted issuers; getClient
	 * uses it only while validation is off.
	 */
	private static class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * A fresh config is built on each call, so timeouts and the proxy follow the holder's current
	 * settings; with a null holder the request gets only the timeouts. IOExceptions from the
	 * client reach the caller unchanged.
	 */
	public HttpResponse execute(HttpRequestBase request) throws IOException {
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT);
		if (holder != null) {
			DeviceInfo2 proxy = holder.getProxySettings();
			// A proxy applies only when it is switched on and has both a host and a port.
			if (proxy != null && proxy.isUseProxy() && proxy.getHostname() != null && proxy.getPort() != null) {
				config.setProxy(new HttpHost(proxy.getHostname(), proxy.getPort()));
			}
			// A header the request already carries is kept, and a null or empty value from the
			// holder is never sent.
			if (!request.containsHeader(BaseRequest.AUTH_HEADER) && holder.getAuthToken() != null && holder.getAuthToken().length() > 0) {
				request.setHeader(BaseRequest.AUTH_HEADER, holder.getAuthToken());
			}
			if (!request.containsHeader("appid") && holder.getAppId() != null && holder.getAppId().length() > 0) {
				request.setHeader("appid", holder.getAppId());
			}
			if (holder.isLoggingEnabled()) {
				Logger.d(TAG, request.getMethod() + " " + (url != null ? url : request.getURI()));
			}
		}
		// setConfig replaces any config the request already had, such as a caller's own timeouts.
		request.setConfig(config.build());
		return getClient().execute(request);
	}
}
