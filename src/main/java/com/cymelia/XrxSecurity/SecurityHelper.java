package com.cymelia.XrxSecurity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.AccountInfo;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.PrintItem2;
import com.cymelia.mobileprint.PushNotificationManager;

import java.util.UUID;

/**
 * The sign-in and server settings of the app, kept in its shared preferences: the server and its
 * proxy, the signed-in user, the app's ids and key, and the push notification flag.
 */
public class SecurityHelper {

	private static final String PREFS = "xrx_security";

	private final SharedPreferences prefs;

	public SecurityHelper(Context context) {
		prefs = AppStorage.getSharedPreferences(context, PREFS, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		if (value == null || value.length() == 0)
			prefs.edit().remove(key).commit();
		else
			prefs.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** A random id made on first use and kept from then on. */
	private String generated(String key) {
		if (!prefs.contains(key))
			put(key, UUID.randomUUID().toString());
		return prefs.getString(key, null);
	}

	/* server */

	/** There is no built-in server: the server URL is a setting. */
	public String getDefaultServerUrl() {
		return null;
	}

	public String getServerUrl() {
		return prefs.getString("server_url", getDefaultServerUrl());
	}

	/** Stores the URL (empty: back to the default) and returns the URL now in force. */
	public String setServerUrl(String url) {
		put("server_url", url);
		return getServerUrl();
	}

	public String getBaseUrl() {
		return getServerUrl();
	}

	public void setPublicPrintUrl(String url) {
		put("public_print_url", url);
	}

	public void setPushNotificationsUrl(String url) {
		put("push_notifications_url", url);
	}

	public String getPublicPrintUrl() {
		return prefs.getString("public_print_url", null);
	}

	public String getPushServiceUrl() {
		return prefs.getString("push_notifications_url", null);
	}

	/** Null until proxy settings are stored. */
	public DeviceInfo2 getProxySettings() {
		if (!prefs.contains("proxy_host"))
			return null;
		DeviceInfo2 proxy = new DeviceInfo2();
		proxy.setHostname(prefs.getString("proxy_host", null));
		if (prefs.contains("proxy_port"))
			proxy.setPort(prefs.getInt("proxy_port", 0));
		proxy.setUseProxy(prefs.getBoolean("proxy_enabled", false));
		return proxy;
	}

	public void setProxySettings(DeviceInfo2 proxy) {
		SharedPreferences.Editor editor = prefs.edit().putString("proxy_host", proxy.getHostname())
				.putBoolean("proxy_enabled", proxy.isUseProxy());
		if (proxy.getPort() != null)
			editor.putInt("proxy_port", proxy.getPort());
		else
			editor.remove("proxy_port");
		editor.commit();
	}

	/** The server to talk to: its URL as the name, its proxy as the value type. */
	public PrintItem2 getClientInfo() {
		PrintItem2 client = new PrintItem2(getServerUrl());
		client.setValueType(getProxySettings());
		return client;
	}

	/* company code */

	public boolean isPromptCompanyCode() {
		return prefs.getBoolean("prompt_company_code", false);
	}

	public void setPromptCompanyCode(boolean prompt) {
		put("prompt_company_code", prompt);
	}

	/* user */

	public String getUserId() {
		return prefs.getString("user_id", null);
	}

	public void setUserId(String userId) {
		put("user_id", userId);
	}

	public void setAuthToken(String token) {
		put("auth_token", token);
	}

	public void setVerified(boolean verified) {
		put("verified", verified);
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		put("account_url", accountInfo.getPrimaryUrl());
	}

	public String getEmail() {
		return prefs.getString("email", null);
	}

	public void saveEmail(String email) {
		put("email", email);
	}

	public boolean isPasswordSaveEnabled() {
		return prefs.getBoolean("password_save", true);
	}

	/* ids and keys */

	public String getDeviceId() {
		return generated("device_id");
	}

	public String getClientId() {
		return generated("client_id");
	}

	public String getSecurityKey() {
		return generated("security_key");
	}

	/* push notifications */

	public boolean isPushNotificationsEnabled() {
		return prefs.getBoolean("push_enabled", false);
	}

	public void setPushNotificationsEnabled(boolean enabled) {
		put("push_enabled", enabled);
	}

	/** Registers the device for the user's push notifications with the push service. */
	public void registerPush(Activity activity, String tokenId) throws Exception {
		new PushNotificationManager(activity, getClientInfo()).registerWithServer(tokenId, getEmail());
	}

	public void unregisterPush(Activity activity, String tokenId) throws Exception {
		new PushNotificationManager(activity, getClientInfo()).unregisterFromServer(tokenId, getEmail());
	}
}
