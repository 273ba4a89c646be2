/*
 * Site map that can be narrowed to one provider and opened with a site already selected, both read
 * from the hosting activity's intent in onCreate. createSiteTask builds the site search from the
 * device location, with the radius and units read from AppPreferences, and the search reports back
 * to this fragment.
 */
package com.cymelia.mobileprint.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteInfo;

import java.util.List;

public class PublicSiteMapFragment extends SiteMapFragment {

  private String providerId = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // retrieve provider id
    Activity activity = getActivity();
    Intent intent = activity.getIntent();
    // providerId stays null when the extra is absent, which makes createSiteTask use the default
    // search.
    if(intent.hasExtra("provider_id"))
      providerId = intent.getStringExtra("provider_id");

    // Null if the intent carries no public_site extra.
    selectedSite = (SiteInfo) intent.getSerializableExtra("public_site");
  }

  @Override
  protected AsyncTask<Void, Void, SiteSearchResult> createSiteTask(Location location) {
    SiteManager manager = SiteManager.create(app);

    Activity activity = getActivity();
    // The provider-limited search, which passes providerId, runs only when a provider was given.
    // Otherwise the default range search runs without it.
    return providerId != null ? manager.searchSitesInRange(location, Integer.valueOf(AppPreferences.getGeoSearchRadius(activity)), AppPreferences.usesMetricUnits(activity), providerId, this) : manager.searchSitesInRangeDefault(location, Integer.valueOf(AppPreferences.getGeoSearchRadius(activity)), AppPreferences.usesMetricUnits(activity), this);
  }

  /**
   * Empty override, so loaded sites get no extra handling in this class.
   */
  @Override
  public void onSitesLoaded(List<Site> sites) {
  }
}
