package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.SiteListing;

public interface DetailsListener extends ResultCallback {
	void onSiteDetailsRetrieved(SiteListing details);

	void showDeviceDetails(DisplayableDevice device);
}
