/*
 * Request callback that receives one provider's profile when the details arrive.
 */
package com.cymelia.mobileprint;

public interface ProviderDetailsCallback extends RequestCallback {

	void onProviderDetailsReceived(ProviderProfile receivedProviders);
	
}
