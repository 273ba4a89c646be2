/*
 * Site map that preselects the site passed in the launching intent and searches for sites near a
 * location. The search uses the user's preferred radius and unit system.
 */
package com.cymelia.mobileprint.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.manager.CachedSiteManager;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteInfo;

import java.util.List;

public class WorkplaceSiteMapFragment extends SiteMapFragment {
	private static final String TAG = FPReflect.getSimpleName(WorkplaceSiteMapFragment.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads "printers_site" from the activity's intent; the value is null when the extra is
		// absent.
		selectedSite = (SiteInfo) getActivity().getIntent().getSerializableExtra("printers_site");
	}


	@Override
	protected AsyncTask<Void, Void, SiteSearchResult> createSiteTask(Location location) {
		CachedSiteManager manager = new CachedSiteManager(app.getRestService(), null);
		// This fragment is passed as the search callback.
		return manager.searchSitesInRangeAsync(location, AppPreferences.getGeoSearchRadius(getActivity()), AppPreferences.usesMetricUnits(getActivity()), this);
	}

	@Override
	public void onSitesLoaded(List<Site> sites) {
		
	}

}
