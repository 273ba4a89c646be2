package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.site.SiteListing;

/**
 * Told the details of one site fetched by SiteManager.getSiteById / getSiteByRemoteId.
 */
public interface SiteListingListener extends ResultCallback {
	void onSiteDetailsRetrieved(SiteListing details);
}
