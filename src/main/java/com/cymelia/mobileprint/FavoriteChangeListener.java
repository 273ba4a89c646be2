package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.devices.Device;

/**
 * Told of the printer the user picked from a printer list.
 */
public interface FavoriteChangeListener {
	void onDeviceSelected(Device device);
}
