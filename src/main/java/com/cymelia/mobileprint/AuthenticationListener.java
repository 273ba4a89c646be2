/*
 * Reports when authentication starts and how it ends; a failure carries a CallFailure.
 */
package com.cymelia.mobileprint;

public interface AuthenticationListener {
	void onAuthenticationStarted();

	void onAuthenticationSuccessful();

	void onAuthenticationFailed(CallFailure failure);
}
