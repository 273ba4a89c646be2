package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.site.Site;

import java.util.List;

/**
 * Sites from the cache (onSitesLoaded) and from the service (onSitesRetrieved).
 */
public interface SiteMarkerListener extends ResultCallback {
	void onSitesRetrieved(List<Site> sites);

	void onSitesLoaded(List<Site> sites);
}
