package com.valmelix.locksmith.tunnel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * HTTP connections of the wrapped app. Hosts named in LockSmith's tunnelling rules go through the
 * device-management gateway, which is not part of this build: connections to them fail. All other
 * hosts are connected directly.
 */
public final class HttpTunnel {
	private static final String TAG = "HttpTunnel";

	private static volatile Set<String> tunneledHosts = new HashSet<String>();

	private HttpTunnel() {}

	/**
	 * Reads the tunnelling rules: the first row's column 0 lists the hosts, separated by
	 * semicolons. No row means no tunnelling.
	 */
	public static void refreshConfig() {
		Set<String> hosts = new HashSet<String>();
		Context context = LockSmithWrapper.appContext;
		Cursor cursor = context == null ? null : context.getContentResolver().query(
				LockSmithWrapper.TUNNELING_URI, new String[] { context.getPackageName() }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				for (String host : cursor.getString(0).split(";")) {
					hosts.add(host.trim());
				}
			}
			cursor.close();
		}
		Logger.d(TAG, "Tunneled hosts: " + hosts);
		tunneledHosts = hosts;
	}

	public static boolean shouldTunnel(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && tunneledHosts.contains(host);
	}

	public static URLConnection openConnection(URL url) throws IOException {
		checkDirect(url.toString());
		return url.openConnection();
	}

	/** HttpClient.execute */
	public static HttpResponse a(HttpClient client, HttpUriRequest request) throws IOException {
		checkDirect(request.getURI().toString());
		return client.execute(request);
	}

	private static void checkDirect(String url) throws IOException {
		if (shouldTunnel(url)) {
			throw new IOException("No tunnel gateway for " + url);
		}
	}

	// Up-calls of the native tunnel (JNIUtils); without the gateway there is no rule or certificate.

	public static HashMap getTcpTunnelingRuleInfo(String host, int port, boolean https) {
		return null;
	}

	public static String getSentryQueryParams(String keyHash) {
		return null;
	}

	public static byte[] getSentryCert(long retries) {
		return null;
	}

	public static HashMap getInnerTunnelCertInfo(String host) {
		return null;
	}
}
