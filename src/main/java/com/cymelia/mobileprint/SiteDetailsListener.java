package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.site.Site;

import controls.SiteOverlayView;

/**
 * Told when the details of a site's map card are asked for.
 */
public interface SiteDetailsListener {
	void onSiteClick(SiteOverlayView view, Site site);
}
