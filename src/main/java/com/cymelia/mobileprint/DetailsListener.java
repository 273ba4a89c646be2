/*
 * Receives a DisplayableDevice whose details are to be shown.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.devices.DisplayableDevice;

public interface DetailsListener {
	void showDeviceDetails(DisplayableDevice device);
}
