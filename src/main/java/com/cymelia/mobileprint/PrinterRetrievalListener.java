/*
 * Delivers one fetched device, plus the shared start, finish and failure calls.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.devices.Device;

public interface PrinterRetrievalListener extends ResultCallback {
	void onPrinterRetrieved(Device device);
}
