/*
 * Shows sites on a Google map and moves the map when the user's location changes or when a typed
 * place is geocoded. A submitted search is geocoded on a background AsyncTask. setLocation then
 * filters out small moves and calls moveToLocation. moveToLocation either starts the subclass's
 * site task from createSiteTask or, when selectedSite is set, marks and zooms to that one site.
 * Results come back through the SiteDetailsListener callbacks; showSites draws markers, records
 * each marker id in markerSites and fits the camera with zoomToBounds. Map listeners are installed
 * either in setupMap or, once the location permission is granted, in onRequestPermissionsResult,
 * and the MapView is forwarded the fragment's lifecycle calls.
 */
package com.cymelia.mobileprint.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.SiteDetailsListener;
import com.cymelia.mobileprint.SiteInfoWindowAdapter;
import com.cymelia.mobileprint.SiteMarkerListener;
import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.SiteTaskListener;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.GoogleServicesManager;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteInfo;
import com.cymelia.mobileprint.utils.PermissionUtils;

import controls.SiteOverlayView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base fragment that shows sites on a Google map around a location.
 */
public abstract class SiteMapFragment extends BaseFragment implements SiteDetailsListener, SiteMarkerListener {
	
	private static final String TAG = FPReflect.getSimpleName(SiteMapFragment.class);

	protected boolean isDestroyed = false;
	
	/**
	 * When non-null, showSites widens the camera bounds so this point is included with the sites.
	 */
	private Location currentLocation = null;
	protected GoogleMap googleMap = null;
	private MapView mapView = null;
	
	/**
	 * Maps each Marker id string to the Site it stands for; showSites fills it, and the marker and
	 * info-window click listeners read it.
	 */
	private Map<String, Site> markerSites = new HashMap<String, Site>();
	/**
	 * Taken from the host intent extra "select_device_mode" in onCreate; when true, tapping a
	 * public print site returns it to the caller instead of opening its details.
	 */
	private boolean selectDeviceMode = false;
	/**
	 * When set, moveToLocation zooms to this one site instead of searching, and
	 * onPrepareOptionsMenu hides the search item.
	 */
	protected SiteInfo selectedSite;
	/**
	 * Last location accepted by setLocation, used as the reference point for its distance check.
	 */
	protected Location userLocation = null;
	
	/**
	 * Created without a Looper argument, so it posts to the thread that builds the fragment; it
	 * carries the 100 ms retries and the geocoder's UI messages, and onDestroy drops all pending
	 * posts.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Held weakly so that a later search can cancel the previous task without the fragment keeping
	 * a finished task alive.
	 */
	protected WeakReference<AsyncTask<Void, Void, SiteSearchResult>> pendingLookup;	
	
	private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(final String query) {
			if (query != null)
			{
				// getView() must be non-null here. The keyboard is hidden before the geocoder
				// call, which runs in the background.
				AppServices.hideKeyboard(getActivity(), getView().getWindowToken());
				// Geocoder.getFromLocationName blocks, so it runs in doInBackground and only the
				// result is handled on the main thread.
				new AsyncTask<Void, Void, Address>()
				{
					@Override
					protected Address doInBackground(Void... params)
					{
						// Returns null when nothing matched or the lookup threw; for no match it
						// has already posted its own message.
						return lookupAddress2(query);
					}

					@Override
					protected void onPostExecute(Address address)
					{
						// The fragment can be detached while the geocoder runs; without this check
						// getActivity() could be null below.
						if (!isAdded()) return;
						if ((address != null) && address.hasLatitude() && address.hasLongitude())
						{
							// Only latitude and longitude are copied; the feature name becomes the
							// Location's provider string.
							Location location = new Location(address.getFeatureName());
							location.setLatitude(address.getLatitude());
							location.setLongitude(address.getLongitude());
	
							setLocation(location);
						}
						else
						{
					
							AppServices.showMessage(getActivity(), R.string.SDE_LOCATION_NOT_FOUND);
						}
					}
				}.execute();
			}
			// True tells the SearchView the submit was handled, so it does not run its default
			// action.
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			
			return false;
		}
	};
	
	/**
	 * Centers and zooms the map at current location or at selected site location if site is not null.
	 * Also sets the sites overlay.
	 * @param location
	 */
	private void moveToLocation(Location location) {
		if (selectedSite == null) {
			// With no selected site the camera pans to the location, any earlier lookup is
			// cancelled, and a new site task replaces it.
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			cancelLookup();
			pendingLookup = new WeakReference<AsyncTask<Void,Void,SiteSearchResult>>(createSiteTask(location));
		} else {
			GoogleServicesManager.addMarker(googleMap, selectedSite.getLatitude(), selectedSite.getLongitude());
			
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(selectedSite.getLatitude(), selectedSite.getLongitude())));
			// Builds a box of ±0.0065 degrees around the site; a site at latitude 51.5000 gives
			// 51.4935 to 51.5065, which zoomToBounds then pads further.
			zoomToBounds(selectedSite.getLatitude() - 0.0065, selectedSite.getLatitude() + 0.0065, 
					selectedSite.getLongitude() - 0.0065, selectedSite.getLongitude() + 0.0065);
		}
	}

	/**
	 * The referenced task may already have been collected, so get() is checked before cancelling;
	 * cancel(true) also interrupts a running doInBackground.
	 */
	private void cancelLookup()
	{
		// Cancel any previous lookups so that we don't have multiple things in the background ...
		if (pendingLookup != null && pendingLookup.get() != null)
		{
			pendingLookup.get().cancel(true);
		}
	}

	/**
	 * Runs on the search task's background thread and asks the geocoder for at most one match,
	 * returning it or null.
	 */
	private Address lookupAddress2(String locationQuery)
	{

		try {
			Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
			List<Address> addresses = new ArrayList<Address>();
			if (locationQuery != null)
			{
			
				addresses = geoCoder.getFromLocationName(locationQuery, 1);
				if (addresses.size() > 0) 
				{
				    return addresses.get(0);
				}
				else
				{
					// the address could not be interpreted
					final String message = getString(R.string.SDE_COULD_NOT_FIND19) + " " + locationQuery;
					// This method runs off the main thread, so the not-found message is posted to
					// the handler instead of shown directly.
					handler.post(new Runnable()
					{
						public void run()
						{
							// The activity may be gone by the time the posted message runs.
							if (getActivity() != null)
								AppServices.showMessage(getActivity(), message);
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including geocoder I/O errors, is logged and falls through to the null
			// return.
			Logger.e(TAG, "lookupAddress()", e);
		}
		return null;
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Reads the mode from the host activity's intent, so the fragment must be attached when
		// onCreate runs.
		selectDeviceMode = getActivity().getIntent().getBooleanExtra("select_device_mode", false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.site_map, container, false);
		mapView = (MapView)view.findViewById(R.id.map_view);
		// MapView needs onCreate forwarded with the same Bundle before the map can be used.
		mapView.onCreate(savedInstanceState);
		// setupMap returns false only when no GoogleMap is available, and then the host activity
		// is closed.
		if (!setupMap(view)) {
            AppServices.showMessage(getActivity(), R.string.SDE_MAP_SERVICE_NOT);
            getActivity().finish();
		}
		return view;
	}

	/**
	 * Wall-clock time in milliseconds at which setLocation last accepted a location.
	 */
	private long lastLocationTime = 0;

	
	/**
	 * Ignores null. The first location is always accepted; later ones only if
	 * GoogleServicesManager.distanceBetween reports more than 0.1 from userLocation. If the
	 * fragment is not yet added, it retries every 100 ms until it is added or onDestroy clears the
	 * handler.
	 */
	public void setLocation(Location location) {
		
		// only move the map if the location has actually changed
		
		if (location != null &&
				(
						(userLocation == null) ||
						(
								(userLocation != null) && 
							(GoogleServicesManager.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), location.getLatitude(), location.getLongitude()) > 0.1)
						)
						
				)			
			)
		{
			if (location != null)
			{
				if (isAdded())
				{
					// save this as our last location 
					userLocation = location;
					lastLocationTime = System.currentTimeMillis();
					moveToLocation(location);
				}
				else
				{
					// not attached yet - try again shortly
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							setLocation(location);
						}
						
					}, 
					100);
					
				}
			}
		}
	}

	
	/**
	 * When the permission is missing it only requests it and still returns true; listeners are
	 * then installed by onRequestPermissionsResult after a grant.
	 */
	protected boolean setupMap(View view) {
			boolean mapReady = false;
			googleMap = mapView.getMap();
			if (googleMap != null) {
				// Check if we were successful in obtaining the map.
				if (PermissionUtils.isPermissionMissing((Context) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					// Request code 3 must match the case handled in onRequestPermissionsResult.
					PermissionUtils.requestPermission(this, 
									  Manifest.permission.ACCESS_FINE_LOCATION, 
									  3);
					mapReady = true;
				} else {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					googleMap.setMyLocationEnabled(true);
					googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						
						@Override
						public boolean onMyLocationButtonClick() {

							// getMyLocation() can be null before a fix, which setLocation ignores;
							// returning true consumes the click so the map's own recentering does
							// not run.
							setLocation(googleMap.getMyLocation());
							
							return true;
						}
					});
					
					googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
					{

						@Override
						public boolean onMarkerClick(Marker marker)
						{
							// Markers not added by showSites, such as the selected-site marker,
							// have no entry, so clicking them shows no custom window.
							Site site = markerSites.get(marker.getId());
							if (site != null)
							{
								// The map holds a single info window adapter, so one is built for
								// the clicked site each time before its window opens.
								SiteInfoWindowAdapter adapter = new SiteInfoWindowAdapter(getActivity(), site, SiteMapFragment.this);
								googleMap.setInfoWindowAdapter(adapter);
								marker.showInfoWindow();

							}
							
							// don't consume the event so the default marker behavior still runs
							return false;
						}
						
					});
					
					googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
					{
						
						@Override
						public void onInfoWindowClick(Marker marker)
						{
							marker.hideInfoWindow();
							Site site = markerSites.get(marker.getId());
							if (site != null)
							{
								openSite(site);
							}
						}
						
					});
					
					GoogleServicesManager.configureMap(googleMap);
					mapReady = true;
				}
			}
		return mapReady;
	}
	
	/**
	 * Subclasses build the task that searches for sites around the location; moveToLocation keeps
	 * only a weak reference to it for cancellation.
	 */
	protected abstract AsyncTask<Void, Void, SiteSearchResult> createSiteTask(Location location);
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.explore_menu, menu);
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.explore_search_go));
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The postal-address input type asks the keyboard for address-style entry.
		searchView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		searchView.setQueryHint(getResources().getString(R.string.SDE_SEARCH_BY_LOCATION));
		searchView.setOnQueryTextListener(searchListener);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With one site selected the map stays on that site, so location search is hidden.
		if (selectedSite != null) {
			menu.findItem(R.id.explore_search_go).setVisible(false);
		}
	}

	@Override
	public void onTaskStart() {
		// Progress updates are skipped while the fragment is not visible.
		if (this.isVisible())
			getActivity().setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	public void onTaskFinish() {
		if (this.isVisible())
			getActivity().setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * A null or empty list shows the no-printers message instead of clearing the map.
	 */
	@Override
	public void onSitesRetrieved(List<Site> sites) {
		if (this.isVisible())
		{
			getActivity().setProgressBarIndeterminateVisibility(false);

			// If we have no sites, we'll need to deal with that differently here...
			if ((sites != null) && !sites.isEmpty())
			{
				showSites(sites);
			}
			else
			{
				AppServices.showMessage(getActivity(), R.string.SDE_WERE_NO_PRINTERS);
			}
		}
	}
	
	@Override
	public void onCallFailed(CallFailure error) {
		if (this.isVisible())
		{
			getActivity().setProgressBarIndeterminateVisibility(false);
			ErrorDialogs.showErrorDialog(getActivity(), error);
		}
	}
	
	private void showSites(List<Site> sites) {
		// Removes every marker drawn before, including a selected-site marker.
		googleMap.clear();
		
		// Infinite seeds let the first point set both minimum and maximum; if no point is added
		// they stay infinite and zoomToBounds returns early.
		double minLat = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		
		double minLng = Double.POSITIVE_INFINITY;
		double maxLng = Double.NEGATIVE_INFINITY;		
		
		for (Site site : sites)
		{
			// if this site doesn't have a location, don't render it
			//   otherwise add it to the map.
			if ((site.getLatitude() != null) && (site.getLongitude() != null))
			{
				double lat = site.getGeoPoint().getLatitude();
				double lng = site.getGeoPoint().getLongitude();
				
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				minLng = Math.min(minLng, lng);
				maxLng = Math.max(maxLng, lng);
				
				// Sites at exactly 0,0 get no marker.
				if (site.getGeoPoint().getLatitude() != 0 || site.getGeoPoint().getLongitude() != 0)
				{
					Marker marker = GoogleServicesManager.addMarker(googleMap, site.getGeoPoint().getLatitude(), site.getGeoPoint().getLongitude());
					markerSites.put(marker.getId(), site);
				}
			}
		}
		
	    if (currentLocation != null) {
			minLat = Math.min(minLat, currentLocation.getLatitude());
			maxLat = Math.max(maxLat, currentLocation.getLatitude());
			minLng = Math.min(minLng, currentLocation.getLongitude());
			maxLng = Math.max(maxLng, currentLocation.getLongitude());
	    }   
	    
	    // Two sites at 10.0,20.0 and 10.5,20.2 give bounds 10.0 to 10.5 and 20.0 to 20.2, which
	    // zoomToBounds pads to 9.99 to 10.51 and 19.99 to 20.21.
	    zoomToBounds(minLat, maxLat, minLng, maxLng);
	}
	
	public void zoomToBounds(final double minLat, final double maxLat, final double minLng, final double maxLng) {
		
		// All four values stay infinite only when showSites added no point at all.
		if (    Math.abs(minLat) == Double.POSITIVE_INFINITY && Math.abs(maxLat) == Double.POSITIVE_INFINITY
				&& Math.abs(minLng) == Double.POSITIVE_INFINITY && Math.abs(maxLng) == Double.POSITIVE_INFINITY) 
		{
			// We haven't computed bounds properly ...
			return;
		}
		
	    // do the mapview
	    if (mapView.getMeasuredHeight() > 0 && mapView.getMeasuredWidth() > 0) 
	    {
		    // Calculate latitude and longitude span, then add a buffer around the bounds
	    	final LatLng sw;
	    	final LatLng ne;

        	double latSpan = Math.abs(maxLat - minLat);
        	double lngSpan = Math.abs(maxLng - minLng);
        	
	    	double BIG_NUMBER = 0.012;

	        // In both branches each edge is moved out by 0.010 degrees; a single point at
	        // 40.0,-3.0 gives a box from 39.99,-3.01 to 40.01,-2.99.
	        if (    ( latSpan > BIG_NUMBER ) || (lngSpan > BIG_NUMBER)
	        ) {
	            ne = new LatLng(maxLat + 0.010, maxLng + 0.010);
	            sw = new LatLng(minLat - 0.010, minLng - 0.010);
	        } else {
	            ne = new LatLng(maxLat + 0.010, maxLng + 0.010);
	            sw = new LatLng(minLat - 0.010, minLng - 0.010);	        	
	        }
		    
	        // The 10 is padding in pixels kept between the bounds and the map edges.
	        googleMap.animateCamera(
	        	CameraUpdateFactory.newLatLngBounds(
	        		new LatLngBounds(sw, ne), 
	        		10
	        	)
	        );
	     } 
	     else 
	     {
	    	// The map view has not been measured yet, so
	         // zoom to bounds after a 100 ms delay.
	        handler.postDelayed(new Runnable() 
	        	{
	            	public void run() {
	    	            zoomToBounds(minLat, maxLat, minLng, maxLng);
	            	}
	        	}, 
	        	100
	        );
	     }
	}
	
	/**
	 * Only a public print site in select-device mode is returned to the caller; every other case
	 * opens device details, passing the mode on.
	 */
	private void openSite(Site site) {
		if (site.getType() == DisplayableDevice.DeviceType.PublicPrintSite && selectDeviceMode) {
			selectPublicSite(site);
		} else {
			IntentLauncher.openDeviceDetails(getActivity(), site, selectDeviceMode);
		}
	}
	
	/**
	 * Reports the progress and favorite changes of site tasks.
	 */
	private final SiteTaskListener taskListener = new SiteTaskListener()
	{

		@Override
		public void onTaskStart()
		{
			// Callbacks can arrive after selectPublicSite has finished the activity, so each one
			// returns early when the activity is gone or the fragment is detached.
			if ((getActivity() == null) || isDetached()) return;
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onTaskFinish()
		{
			if ((getActivity() == null) || isDetached()) return;
						
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onCallFailed(CallFailure error)
		{
			if ((getActivity() == null) || isDetached()) return;
			ErrorDialogs.showErrorDialog(getActivity(), error);
		}

		@Override
		public void onSiteFavoriteAdded(String siteName)
		{
			if ((getActivity() == null) || isDetached()) return;
			AppServices.showFormattedMessage(getActivity(), R.string.SDE_SITEPCTADDED_FAVORITE_LIST, new String[]{siteName});
		}

		@Override
		public void onSiteFavoriteRemoved(String siteName)
		{
			if ((getActivity() == null) || isDetached()) return;
			AppServices.showFormattedMessage(getActivity(), R.string.SDE_SITEPCTREMOVED_FROM_FAVORITE, new String[]{siteName});
		}


	};
	
	/**
	 * Selects public site and dismisses activity.
	 * @param site public site
	 */
	private void selectPublicSite(Site site) {
		// Starts the favorite request, marks the site as favorite and default, then returns it to
		// the caller.
		SiteInfo siteInfo = site.getSiteInfo();
		
		MobilePrintApplication application = AppServices.getApplication(getActivity());
		
		// add this site as a favorite
		SiteManager.create(application).addSiteToFavorites(siteInfo.getId(), siteInfo.getName(), taskListener);
				
		// Marked locally at once without waiting for the favorite request's outcome.
		siteInfo.setFavorite(true);
		application.getUserInfo().setDefault(site);

		Intent resultIntent = new FPIntent( );
		resultIntent.putExtra("selected_device_id", siteInfo.getId());
		// The type is sent as an enum ordinal, so reordering DeviceType changes the value the
		// caller reads.
		resultIntent.putExtra("_printer_type", DisplayableDevice.DeviceType.PublicPrintSite.ordinal());
		
		// return the selected site to the caller and close
		FPIntent.setResult(getActivity(), Activity.RESULT_OK, resultIntent);
				
		// Finishing after setResult delivers the result to the activity that started this one.
		getActivity().finish();			
	}
	
	@Override
	public void onSiteClick(SiteOverlayView view, Site site)
	{
		// Clicks from the site overlay take the same path as info-window clicks.
		openSite(site);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each lifecycle call is forwarded to the MapView, which needs them to manage its map.
		mapView.onPause();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending setLocation and zoomToBounds retries and posted messages before the map
		// view is destroyed.
		handler.removeCallbacksAndMessages(null);
		mapView.onDestroy();
	}
	
	@Override 
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        Activity parent = getActivity();
        // Permission state is kept in the preferences file named by R.string.permission_prefs.
        SharedPreferences sharedPreferences = AppStorage.getSharedPreferences(parent, getString(R.string.permission_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

		switch (requestCode) {
			// fine location permission request
			case 3: {
				// An empty grantResults, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Repeats the map setup from setupMap's granted branch, so changes to one
					// should be made in both.
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					googleMap.setMyLocationEnabled(true);
					googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						
						@Override
						public boolean onMyLocationButtonClick() {

							setLocation(googleMap.getMyLocation());
							
							return true;
						}
					});
					
					googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
					{

						@Override
						public boolean onMarkerClick(Marker marker)
						{
							Site site = markerSites.get(marker.getId());
							if (site != null)
							{
								SiteInfoWindowAdapter adapter = new SiteInfoWindowAdapter(getActivity(), site, SiteMapFragment.this);
								googleMap.setInfoWindowAdapter(adapter);
								marker.showInfoWindow();

							}
							
							// don't consume the event so the default marker behavior still runs
							return false;
						}
						
					});
					
					googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
					{
						
						@Override
						public void onInfoWindowClick(Marker marker)
						{
							marker.hideInfoWindow();
							Site site = markerSites.get(marker.getId());
							if (site != null)
							{
								openSite(site);
							}
						}
						
					});
					
					GoogleServicesManager.configureMap(googleMap);
				} else {
					// On the first permanent denial only the location_nsa flag is stored; on later
					// denials a dialog pointing to the app settings is shown.
					if (PermissionUtils.isPermanentlyDenied(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
						boolean neverShowAgain = sharedPreferences.getBoolean(getString(R.string.location_nsa), false);
						if (neverShowAgain) {
							PermissionUtils.createSettingsDialog(getActivity(), 
											  getString(R.string.SDE_ALLOW_PERMISSION), 
											  getString(R.string.SDE_PRINT_PORTAL_NEEDS, "location")).show();
						} else {
							// commit() writes synchronously, so the flag is saved before the
							// method returns.
							editor.putBoolean(getString(R.string.location_nsa), true);
							editor.commit();
						}
					}
				}
				return;
			}
		}
	}
}
