/*
 * Request callback that receives the list of print providers once fetched.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface ProviderListCallback extends RequestCallback {

	void onProvidersReceived(List<PrintProvider> list);
	
}
