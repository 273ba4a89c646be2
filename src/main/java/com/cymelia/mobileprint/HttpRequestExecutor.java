package com.cymelia.mobileprint;

import android.content.Context;

import com.valmelix.logger.Logger;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Sends one request of the service clients. The holder gives the proxy (when it is on), the token
 * (XrxAuth) and the app id (appid) where the request does not set them itself. While certificate
 * validation is off, any server certificate and host name is accepted.
 */
public class HttpRequestExecutor {
	private static final String TAG = "HttpRequestExecutor";
	private static final int TIMEOUT = 60000;
	private static boolean certValidationEnabled = true;
	private static CloseableHttpClient client;

	private ListItem holder;
	private String url;

	public HttpRequestExecutor(ListItem holder, String url) {
		this.holder = holder;
		this.url = url;
	}

	public static void init(Context context) {
		getClient();
	}

	public static synchronized void setCertValidationEnabled(boolean enabled) {
		if (enabled != certValidationEnabled) {
			certValidationEnabled = enabled;
			client = null;
		}
	}

	private static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setMaxConnPerRoute(8);
			if (!certValidationEnabled) {
				try {
					SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true).build();
					builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE));
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
			client = builder.build();
		}
		return client;
	}

	public HttpResponse execute(HttpRequestBase request) throws IOException {
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT);
		if (holder != null) {
			DeviceInfo2 proxy = holder.getProxySettings();
			if (proxy != null && proxy.isUseProxy() && proxy.getHostname() != null && proxy.getPort() != null) {
				config.setProxy(new HttpHost(proxy.getHostname(), proxy.getPort()));
			}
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
		request.setConfig(config.build());
		return getClient().execute(request);
	}
}
