package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * Endpoint and credentials of one service, handed to every request of the clients.
 */
public interface ListItem extends Serializable {

	String getBaseUrl();

	String getSecondaryUrl();

	String getAuthToken();

	DeviceInfo2 getProxySettings();

	boolean isLoggingEnabled();

	String getAppId();
}
