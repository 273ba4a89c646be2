/*
 * Connection record handed to the site, job and print clients, supplying base and secondary URLs,
 * auth token, app id and proxy settings through the ListItem methods.
 */
package com.cymelia.mobileprint;

public class SiteRecord implements ListItem {

	private static final long serialVersionUID = 1115424766441224912L;
	private String key;
	private String name;
	private String value;
	private DeviceInfo2 session;
	/**
	 * No method here sets it, so isLoggingEnabled always returns false.
	 */
	private boolean enabled = false;
	private String alias = null;
	private String token = null;
	
	public SiteRecord(String key, DeviceInfo2 session) {
		this.key = key;
		// The secondary URL starts out equal to the key; no method here changes name afterwards.
		this.name = key;
		this.session = session;
	}	
	
	public SiteRecord(String key, DeviceInfo2 session, String name, String value, String token) {
		this(key, session);
		// The constructor's name argument becomes the alias, not the name field, and value becomes
		// the auth token.
		setAlias(name);
		setValue(value);	
		setToken(token);
	}
	
	@Override
	public String getBaseUrl() {
		return key;
	}

	@Override
	public String getSecondaryUrl() {
		return name;
	}

	@Override
	public String getAuthToken() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public DeviceInfo2 getProxySettings() {
		return session;
	}
	
	@Override
	public boolean isLoggingEnabled() {
		return enabled;
	}


	public String getAlias() {
		return alias;
	}


	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getAppId() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
}
