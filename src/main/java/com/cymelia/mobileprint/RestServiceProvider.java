package com.cymelia.mobileprint;

import xerox.cloudprint.RestService;

/**
 * Gives the managers the signed-in user's cloud service.
 */
public interface RestServiceProvider {
	RestService getRestService();
}
