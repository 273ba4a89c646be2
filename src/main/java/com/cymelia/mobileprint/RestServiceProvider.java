package com.cymelia.mobileprint;

import xerox.cloudprint.RestService;

/**
 * Gives the managers the signed-in user's cloud service, and is told of errors that end the
 * session.
 */
public interface RestServiceProvider {
	RestService getRestService();

	void onError(Exception ex);
}
