package com.cymelia.mobileprint.manager;

import com.cymelia.mobileprint.PrinterListItem;

import cache.CacheDbHelper;
import cache.QueryKey;
import xerox.cloudprint.RestService;

/**
 * Base of the managers that call the mobile-print cloud: the connection to the user's cloud
 * address, built from the app's RestService, and the cache they keep results in.
 */
public abstract class RestServiceManager {
	protected PrinterListItem client;
	protected CacheDbHelper cacheDbHelper;
	protected QueryKey queryKey;

	public RestServiceManager(RestService service) {
		this(service, null);
	}

	public RestServiceManager(RestService service, CacheDbHelper cacheDbHelper) {
		this.cacheDbHelper = cacheDbHelper;
		if (service != null) {
			client = new PrinterListItem(service.getPrimaryUrl(), BaseServiceManager.toProxySettings(service.getProxy()));
			client.setDisplayName(service.getSecondaryUrl());
			client.setSubtitle(service.getTokenId());
			client.setSelected(service.isDebuggable());
		}
	}
}
