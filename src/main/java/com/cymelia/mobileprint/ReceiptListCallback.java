package com.cymelia.mobileprint;

import java.util.List;

/**
 * Adds delivery of a receipt list to the generic request callbacks.
 */
public interface ReceiptListCallback  extends RequestCallback {

	void onReceiptsReceived(List<Receipt> list);
	
}
