package com.cymelia.mobileprint;

/**
 * Receives the credentials and target provider submitted from a login form.
 */
public interface LoginCallback extends RequestCallback {

	void onLoginSubmitted(String username, String password, String domain, String provider);	
	
}
