package com.cymelia.mobileprint.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;
import com.cymelia.mobileprint.PrinterEventListener;
import com.cymelia.mobileprint.DetailsListener;
import com.cymelia.mobileprint.DiscoveryLifecycleListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.TaskCallback;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ResultCallback;
import com.cymelia.mobileprint.SiteDeviceListActivity;
import com.cymelia.mobileprint.SiteMapActivity;
import com.cymelia.mobileprint.SiteMarkerListener;
import com.cymelia.mobileprint.SiteTaskListener;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.AppServices.ListFilter;
import com.cymelia.mobileprint.manager.CachedSiteManager;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry.DeviceListener;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.GoogleServicesManager;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DeviceAdapter;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.devices.DisplayableDevice.DeviceType;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.PermissionUtils;
import com.valmelix.transformer.wrapper.AppStorage;

import controls.ActionableEditText;
import controls.ActionableEditText.DrawableClickListener;
import controls.ActionableEditText.DrawableClickListener.DrawableSide;
import controls.JobInfo4NoDefaultPrinterMode;
import controls.SettingsCell;
import controls.TabPagerAdapter.TabVisibilityListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists printers near a location. In private mode it loads cached sites and favorite printers;
 * otherwise it loads sites through SiteManager. The location comes from the fused location client,
 * or is a fixed 0,0 point when valmelixEnabled is set.
 */
public class AddPrintersFragment extends BaseFragment implements DrawableClickListener, OnItemClickListener,
                                                                        ResultCallback, OnRefreshListener, DetailsListener,
                                                                        OnKeyListener, DeviceListener,
                                                                        DiscoveryLifecycleListener, TaskCallback,
                                                                        SiteMarkerListener, OnTouchListener, OnConnectionFailedListener, TabVisibilityListener,
                                                                        ConnectionCallbacks{

	/** The Constant searchLimit. */
	protected static final Integer searchLimit = Integer.valueOf(50);

	/** The last geocoded query. */
	private String lastGeocodedQuery = null;
	
	/** The Last address. */
	private Address lastAddress = null;

	/** The Search edit. */
	private ActionableEditText searchEdit = null;

	/** The Printer list. */
	private ListView printerList = null;

	/** The Current location in focus by the list. */
	private Location currentLocation = null;

	/** The Printer adapter. */
	protected DeviceAdapter printerAdapter = null;
	
	/** The Private list mode. */
	private boolean privateListMode = true;

	/** The Search text. */
	private String searchText = null;
	
	/** The Pending map open. */
	private boolean pendingMapOpen = false;
	
	/** The is valmelix aware. */
	private boolean valmelixEnabled = false;
	
	/** The is select device mode. */
	private boolean selectDeviceMode = false;

	/**
	 * Starts a search when the search field reports a done, next or previous action.
	 */
	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false leaves the editor action to its default handling after the search
			// starts.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == EditorInfo.IME_ACTION_PREVIOUS) {
				AppServices.hideKeyboard(getActivity(), getView().getWindowToken());
				searchPrinters();
			} return false;}};

	/** The swipe refresh layout. */
	private SwipeRefreshLayout swipeContainer;

	/**
	 * Hides the search field when scrolled down and enables pull to refresh only at the top of the list.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Passing true hides the field, so the field disappears once the row at index 2 or
			// later is the first visible one.
			setSearchVisibility(firstVisibleItem > 1);
			boolean enable = false;
			// getChildAt(0) is only read when rows exist. Pull-to-refresh is enabled only when the
			// first row sits flush at the top, so a swipe lower down scrolls the list instead.
			if (view != null && totalItemCount > 0) {
				boolean topOfList = firstVisibleItem == 0;
				boolean topOfFirstItem = view.getChildAt(0).getTop() == 0;
				enable = topOfList && topOfFirstItem;
			} swipeContainer.setEnabled(enable);}};

	/**
	 * Load printers at.
	 *
	 * @param location the location
	 */
	private void loadPrintersAt(Location location) {
		// A null location does nothing: the list is not cleared and no query is issued.
		if (location != null) {
			printerAdapter.clearDevices();
			// Private mode issues two range queries, and each one feeds the same adapter through
			// its own callback.
			if (privateListMode) {
				new CachedSiteManager(this.getApp().getRestService(), getCacheDbHelper()).searchSitesInRangeAsync(
						location, searchLimit, false, this);
				new FavoritesDeviceManager(getApp().getRestService(), getCacheDbHelper()).getPrintersInRange(location, searchLimit, false,
						this);
			} else {
				SiteManager.create(this.getApp()).searchSitesInRangeDefault(location, searchLimit, false, this);
			}
		}
	}

	/**
	 * Printers retrieved from the cache.
	 *
	 * @param printers the printers
	 */
	@Override
	public void onCachedPrintersRetrieved(Object printers) {
		// Cached printers go to onDevicesCleared, which ignores them.
		onDevicesCleared((List) printers);
	}

	/**
	 * Result of printers returned.
	 *
	 * @param printers the printers
	 */
	@Override
	public void onCallback(Object printers) {
		// onDevicesLoaded also counts as a task finish, so this callback is part of the
		// pendingTaskCount bookkeeping.
		onDevicesLoaded((List) printers);
	}

	
	/**
	 * Show devices.
	 *
	 * @param devices the devices
	 */
	private void showDevices(List<? extends DisplayableDevice> devices) {
		if (devices != null) {
			printerAdapter.updateDevices(devices, false);
			
			boolean listHasData = this.printerList.getCount() > 0;
			
			// The list is hidden whenever the adapter ends up with zero rows.
			this.printerList.setVisibility(listHasData ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onTabShown() {
		// On Android M and later the location permission is requested at runtime with request code
		// 3. onRequestPermissionsResult then builds the client, so the client is only built here
		// when the permission is already held.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean missing = PermissionUtils.isPermissionMissing((Context) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
			if(missing) {
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 3);
			} else {
				if(googleApiClient == null) {
					this.initLocationSource();
				}
			}
		} else {
			if(googleApiClient == null) {
				this.initLocationSource();
			}
		}
		
		
	}

	@Override
	public void onTabHidden() {
		
	}
	
	/**
	 * Google api client.
	 */
	protected GoogleApiClient googleApiClient;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.currentLocation = null;
		this.searchText = "";
		
		// valmelixEnabled is assigned in onCreateView, which runs after onCreate, so this branch
		// sees the value from any earlier view of this instance.
		if(googleApiClient != null) {
			if(!valmelixEnabled) {
				googleApiClient.connect();
			} else {
				this.currentLocation = new Location("Unknown");
				this.currentLocation.setLongitude(0.0f);
				this.currentLocation.setLatitude(0.0f);
			}
		}
	}

	@Override
	public void onDestroy() {
		Logger.i(logTag, "onDestroy");
		super.onDestroy();
		// Also removes the listener registered in onCreateView, so the registry keeps no reference
		// to this fragment.
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		refreshHandler.removeCallbacks(refreshRunnable);
		DeviceListenerRegistry.getInstance().removeListener(this);
	}

	/**
	 * The Pending task count.
	 */
	private volatile int pendingTaskCount = 0;
	
	@Override
	public void onTaskStart() {
		// The spinner starts on the 0 to 1 transition and stops on 1 to 0. Every onTaskStart must
		// therefore be matched by exactly one onTaskFinish, or the spinner stays on.
		if(pendingTaskCount == 0) {
			setLoading(true);
		}
		
		pendingTaskCount++;
	}

	@Override
	public void onTaskFinish() {
		pendingTaskCount--;
		
		if(pendingTaskCount == 0) {
			setLoading(false);
		}
	}

	/**
	 * On printers loaded.
	 */
	public void onDevicesLoaded(List<Device> devices) {	
		onTaskFinish();
		showDevices(devices);
	}
	
	/**
	 * Handles printers retrieved from the cache; nothing is done with them.
	 */
	public void onDevicesCleared(List<Device> devices) {
	}

	@Override
	public void onSitesRetrieved(List<Site> siteList) {
		showDevices(siteList);
	}
	
	@Override
	public void onSitesLoaded(List<Site> siteList) {
		
	}

	/**
	 * Shows or hides the refresh indicator.
	 */
	private void setLoading(boolean loading) {
		swipeContainer.setRefreshing(loading);
	}

	/**
	 * Run printer search and display list.
	 */
	private void searchPrinters() {
		// New searches are dropped while any load is still running. Pull-to-refresh waits for the
		// same condition.
		if(pendingTaskCount == 0) {
			AppServices.hideKeyboard(getActivity(), getView().getWindowToken());
			
			this.searchText = searchEdit.getText().toString();
			// Empty text only shows a hint; the current list is left cleared by nothing.
			if (searchText.length() > 0) {
				((DeviceAdapter) printerList.getAdapter()).clearDevices();
	
				final String text = searchText;
				// The geocoder does network I/O, so it runs in the background.
				new AsyncTask<Void, Void, Address>() {
					@Override
					protected Address doInBackground(Void... params) {
						return lookupAddress3(text);
					}

					@Override
					protected void onPostExecute(Address address) {
						if (!isAdded()) return;
						Location location = currentLocation;
						// A geocoded address with coordinates replaces the device location as the search
						// centre. Otherwise the current location, possibly null, is used.
						if (address != null && address.hasLatitude() && address.hasLongitude()) {
							location = new Location(address.getFeatureName());
							location.setLatitude(address.getLatitude());
							location.setLongitude(address.getLongitude());
						} 
	
						// loadPrintersAt clears the adapter again and does nothing when location is null.
						loadPrintersAt(location);
	
						if (privateListMode) {
							new FavoritesDeviceManager(getApp().getRestService(), getCacheDbHelper()).searchPrinters(text,
									AddPrintersFragment.this);
						} else {
							String query = encodeQuery(text);
							// The public name search needs both a location and an encoded query, so a
							// failed encoding skips it.
							if (location != null && query != null)
								SiteManager.create(getApp()).getSitesByName(location,
										query, AddPrintersFragment.this);
						}
					}
				}.execute();
			} else {
				AppServices.showMessage(getActivity(), R.string.SDE_ENTER_TEXT_SEARCH1);
			}
		}
		
		
	}

	/**
	 * Encode query.
	 *
	 * @param query the query to encode
	 * @return an encoded query string
	 */
	private String encodeQuery(String query) {
		// Returns null if encoding throws. As an example, "main st" encodes to "main+st", because
		// URLEncoder writes spaces as '+'.
		String retVal = null;
		try {
			retVal = URLEncoder.encode(query, "UTF-8");
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retVal;
	}
	
	/**
	 * Handles full address search.
	 *
	 * @param searchText the search text
	 * @return the address
	 */
	public Address lookupAddress3(String searchText) {
		try {
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			List<Address> address = new ArrayList<Address>();
			// The geocoder runs only when the text differs from the previous query; the same text
			// returns the stored lastAddress.
			if(searchText!=null && !searchText.equals(lastGeocodedQuery)) {
				// The query is recorded before the lookup. If the geocoder throws, repeating the
				// same text returns no address without retrying.
				lastGeocodedQuery = searchText;
				address = geocoder.getFromLocationName(searchText, 1);
				if (address.size() > 0) {
					this.lastAddress = address.get(0);
				} else {
					// The not-found message appears once per distinct query, because repeats skip
					// this block.
					final String message = getString(R.string.SDE_COULD_NOT_FIND19)+" "+ searchText;
					refreshHandler.post(new Runnable() {
						public void run() {
							if (getActivity() != null)
								AppServices.showMessage(getActivity(), message);
						}
					});
					this.lastAddress = null;
				}
			}
		} catch (Exception e) {
			Logger.e(logTag, "lookupAddress()", e);
			this.lastAddress = null;
		}
		return this.lastAddress;
	}
      
	@Override
	public void onResume() {
		super.onResume();
		
		// On return to the screen, a non-empty search is repeated; otherwise the list reloads
		// around the current location.
		if(searchText!=null && !searchText.isEmpty()) {
			searchPrinters();
		} else {
			loadPrintersAt(this.currentLocation);
		}
	}
	
	/**
	 * Sets the search visibility.
	 *
	 * @param visible the new search visibility
	 */
	private void setSearchVisibility(boolean visible) {
		// The parameter is inverted: true hides the field and false shows it.
		searchEdit.clearFocus();
		searchEdit.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Creates the fragment's view and sets up the search field and printer list.
	 * 
	 * @param savedInstanceState the previous state
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.search_printers, container, false);
		
		swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
	    // Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(this);
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		searchEdit = (ActionableEditText) view.findViewById(R.id.printer_search_edit);
		searchEdit.setOnEditorActionListener(editorListener);
		searchEdit.setFuzz(25);
		searchEdit.setConsumeEvent(true);
		searchEdit.setOnKeyListener(this);
		searchEdit.setDrawableClickListener(this);

		// inflate printer list with custom adapter and list item layouts
		this.printerAdapter = new DeviceAdapter(getActivity());

		printerAdapter.setFavoriteActionListener(this);
		printerAdapter.setDeviceDetailsListener(this);
		printerAdapter.attachSearchField(searchEdit);

		printerList = (ListView) view.findViewById(R.id.search_printer_list);
		TextView empty = (TextView) view.findViewById(R.id.emptyListTxtV);
		printerList.setEmptyView(empty);
		printerList.setAdapter(this.printerAdapter);
		printerList.setOnScrollListener(scrollListener);
		 printerList.setOnItemClickListener(this);

		// Read from the hosting activity's intent; a missing extra means normal browsing.
		this.selectDeviceMode = getActivity().getIntent().getBooleanExtra("select_device_mode", false);
		
		Logger.i(logTag, "onCreateView=" + getArguments());
		if(getArguments()!= null){
			// Private mode is the default when there are no arguments. With arguments, it is on
			// only when list_filter is ListFilter.Private.
			privateListMode = getArguments().getSerializable("list_filter")==ListFilter.Private; 
				SettingsCell titleCell = (SettingsCell) view.findViewById(R.id.address_title);
				if(privateListMode){
					titleCell.setTitle(R.string.SDE_PRINTERS_UC);
					empty.setText(R.string.SDE_NO_WORKPLACE_PRINTERS);
				}
				else{
					titleCell.setTitle(R.string.SDE_SITES_UC);
					empty.setText(R.string.SDE_NO_PUBLIC_PRINTERS2);
					
				}
		}
		
		JobInfo4NoDefaultPrinterMode jobinfoCell = (JobInfo4NoDefaultPrinterMode) view.findViewById(R.id.job_infoCell);
		
		// When picking a device with no default printer set, the job info cell is shown and the
		// first row is highlighted.
		if(AppState.getInstance().getUser().getDefaultPrinterId() == null && selectDeviceMode) {
			jobinfoCell.showJobInfo(getActivity());
			printerAdapter.setHighlightFirst(true);
		} else {
			jobinfoCell.setVisibility(View.GONE);
		}
		
		// Unregistered in onDestroy.
		DeviceListenerRegistry.getInstance().addListener(this);	
		
		// Decided here, after onCreate. It controls the map menu and whether a real location
		// source is used.
		if(AppStorage.getVersionName(AppStorage.getPackageInfo(getActivity())).contains(getString(R.string.SDE_VALMELIX))) {
			this.valmelixEnabled = true;
		} else {
			this.valmelixEnabled = false;
		}
		
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The map entry is not offered when valmelixEnabled is set.
		if (!valmelixEnabled) {
			inflater.inflate(R.menu.map_explore_menu, menu);
		}
	}

	/**
	 * Opens the site map, asking for the location permission first when it is missing.
	 *
	 * @param item the selected menu item
	 * @return always false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.map_expore_menu:
			// Uses the same request code 3 as onTabShown. pendingMapOpen tells the permission
			// result to open the map once the permission is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& PermissionUtils.isPermissionMissing((Context) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				pendingMapOpen = true;
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 3);
			} else {
				// Reads the extra again rather than using the selectDeviceMode field.
				boolean selectDeviceMode = getActivity().getIntent().getExtras().getBoolean("select_device_mode", false);
				Intent siteMap = new FPIntent(getActivity(), SiteMapActivity.class);
				siteMap.putExtra("select_device_mode", selectDeviceMode);
				LockSmithWrapper.startActivityForResultCompat(getActivity(), siteMap, 131);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/***
	 * Sets the current location.
	 *
	 * @param location the new current location
	 */  
	public void setCurrentLocation(Location location) {
		this.currentLocation = location;
		printerAdapter.clearDevices();
		loadPrintersAt(this.currentLocation);
	}

	/**
	 * Opens a site's device list, or makes the clicked device the default and returns it.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int index, long extra) {
		// Sites open their device list (request 114). Any other item becomes the user's default,
		// and in select mode it is returned to the caller.
		DisplayableDevice item = (DisplayableDevice) printerAdapter.getItem(index);
		if (item != null) {
			if(item.getType() == DeviceType.XPRSite) {
				Intent siteDevicesList = new FPIntent(getActivity(), SiteDeviceListActivity.class);
				siteDevicesList.putExtra("printers_site", (Site)item);
	    		siteDevicesList.putExtra("select_device_mode", this.selectDeviceMode);
				LockSmithWrapper.startActivityForResultCompat(getActivity(), siteDevicesList, 114);
			} else {
				if(item.getType() == DeviceType.Device) {
					Device favorite = (Device) item;
					
					// Only Device and PublicPrintSite items are added to favorites, but every
					// non-site type is still made the default below.
					favorite.setIsFavorite(true);
					
					new FavoritesDeviceManager(getApp().getRestService(), getCacheDbHelper()).addFavorite(favorite, deviceFavoriteListener);
					
				} else if(item.getType() == DeviceType.PublicPrintSite) {
					item.getSiteInfo().setFavorite(true);
					SiteManager.create(this.getApp()).addSiteToFavorites(item.getSiteInfo().getId(), item.getSiteName(), siteFavoriteListener);
				}
				
				AppState.getInstance().getUser().setDefault(item);
				printerAdapter.notifyDataSetChanged();
				// Outside select mode this does nothing, and the screen stays open.
				returnSelectedDevice(item);
			}
		}
	}
	
	
	
	/**
	 * Show details view for specified printer.
	 *
	 * @param device the selected printer
	 */
	@Override
	public void showDeviceDetails(DisplayableDevice device) {
		IntentLauncher.openDeviceDetails(getActivity(), device, selectDeviceMode);
	}
	
	private final SiteTaskListener siteFavoriteListener = new SiteTaskListener() {
		
		@Override
		public void onTaskStart() {}
		
		@Override
		public void onTaskFinish() {}
		
		@Override
		public void onCallFailed(CallFailure failure) {
		}	


		@Override
		public void onSiteFavoriteAdded(String favoriteName) {
			// The result can arrive after the fragment has left its activity, so the toast is
			// skipped then.
			if (getActivity() != null && isDetached() == false) {
	        	AppServices.showFormattedMessage(getActivity(), R.string.SDE_SITEPCTADDED_FAVORITE_LIST, new String[]{favoriteName});
	        }
		}

		@Override
		public void onSiteFavoriteRemoved(String favoriteName) {
			if (getActivity() != null && isDetached() == false) {
	        	AppServices.showFormattedMessage(getActivity(), R.string.SDE_SITEPCTREMOVED_FROM_FAVORITE, new String[]{favoriteName});
	        }
		}
	};
	
	/**
	 * The Favorite device listener.
	 */
	private PrinterEventListener deviceFavoriteListener = new PrinterEventListener(){

		@Override
		public void onTaskStart() {}

		@Override
		public void onTaskFinish() {}

		@Override
		public void onCallFailed(CallFailure failure) {}

		@Override
		public void onFavoriteAdded(String favoriteName) {
			
			if (getActivity() != null && isDetached() == false) {
	        	AppServices.showFormattedMessage(getActivity(), R.string.SDE_DEVICEPCTADDED_FAVORITE_LIST, new String[]{favoriteName});
	        }
		}

		@Override
		public void onFavoriteRemoved(String favoriteName) {
			if (getActivity() != null && isDetached() == false) {
	        	AppServices.showFormattedMessage(getActivity(), R.string.SDE_DEVICEPCTREMOVED_FROM_FAVORITE, new String[]{favoriteName});
	        }
		}
	};
	
	/**
	 * Adds a device to the favorites.
	 *
	 * @param device the device to add
	 */
	@Override
	public void addFavorite(Device device) {
		// Only plain devices are favorited here, while onDeviceUnfavorited applies to any type.
		if (device.getType() == DeviceType.Device) {
			printerAdapter.setFavorite(device, true);

			new FavoritesDeviceManager(getApp().getRestService(), getCacheDbHelper()).addFavorite(device,
					deviceFavoriteListener);			
		}
	}

	/**
	 * Removes a device from the favorites.
	 *
	 * @param device the device to remove
	 */
	@Override
	public void removeFavorite(Device device) {
		printerAdapter.setFavorite(device, false);
		new FavoritesDeviceManager(getApp().getRestService(), getCacheDbHelper()).removeFavorite(device,
				deviceFavoriteListener, false);
	}

	/**
	 * Removes a public print site from the favorites.
	 *
	 * @param site the site
	 */
	@Override
	public void removeFavoriteSite(DisplayableDevice site) {
		if (site.getType() == DeviceType.PublicPrintSite) {
			printerAdapter.setFavorite(site, false);
			SiteManager.create(this.getApp()).removeSiteFromFavorites(site.getSiteInfo().getId(), site.getSiteName(), siteFavoriteListener, false);
		}
	}

	/**
	 * Adds a site to the favorites.
	 *
	 * @param site the site
	 */
	@Override
	public void addFavoriteSite(DisplayableDevice site) {
		printerAdapter.setFavorite(site, true);
		SiteManager.create(this.getApp()).addSiteToFavorites(site.getSiteInfo().getId(), site.getSiteName(), siteFavoriteListener);
	}
	
	/**
	 * Returns the selected device to the caller and terminates the Activity.
	 *
	 * @param device the selected device
	 */
	public void returnSelectedDevice(DisplayableDevice device) {
		if (selectDeviceMode) {
			// user selected a new printer, send the ID of the selected printer
			// back to the caller
			Intent intent = new FPIntent();
			// The type travels as an enum ordinal, so reordering DeviceType changes what receivers
			// read.
			int deviceType = device.getType().ordinal();
			String deviceId = device.getDeviceId();
			intent.putExtra("_printer_type", deviceType);
			intent.putExtra("selected_device_id", deviceId);
			intent.putExtra("select_device_mode", true);
			FPIntent.setResult(getActivity(), Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
	
	/**
	 * On key.
	 *
	 * @param view the view
	 * @param keyCode the key code
	 * @param event the event
	 * @return true, if successful
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean retVal = false;
		// Only the key-down half of Enter is handled, so one press searches once; returning true
		// consumes it.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			searchAndHideKeyboard(view);
			retVal = true;
		} return retVal;
	}
	
	
	/**
	 * Search and hide keyboard.
	 *
	 * @param view the view clicked
	 */
	private void searchAndHideKeyboard(View view) {
		searchEdit.clearFocus();
		AppServices.hideKeyboard(getActivity(), view.getWindowToken());
		searchPrinters();
	}
	
	/**
	 * On drawable click.
	 *
	 * @param drawableSide the drawable side
	 */
	@Override
	public void onClick(DrawableSide drawableSide) {  
		// Only the right-hand drawable triggers a search.
		if (drawableSide == DrawableSide.RIGHT) {
			searchAndHideKeyboard(getView());
		}
	}
	
	@Override
	public void onCallFailed(CallFailure failure) {
		if (getActivity() != null && isDetached() == false) {
			ErrorDialogs.showErrorDialog(this.getActivity(), failure);
		}
		
	}
		
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	Activity context = getActivity();
    	String prefsKey = getString(R.string.permission_prefs);
    	SharedPreferences sp = AppStorage.getSharedPreferences(context, prefsKey, 0);
    	SharedPreferences.Editor editor = sp.edit();
        switch (requestCode) {
	        case 3:{
	        	// An empty result array, as from a cancelled request, is treated as a denial.
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	        		initLocationSource();
		        	// Opens the map only when the request came from the map menu item.
		        	if(pendingMapOpen){
		        		pendingMapOpen = false;
		        		
		        		
		        		boolean selectDeviceMode = getActivity().getIntent().getExtras().getBoolean("select_device_mode", false);
		        		Intent siteMap = new FPIntent(getActivity(), SiteMapActivity.class);
		        		siteMap.putExtra("select_device_mode", selectDeviceMode);
		        		LockSmithWrapper.startActivityForResultCompat(getActivity(), siteMap, 131);
		        	}
	        	} else {
	        		//permission was denied, see if it was permanently denied
	        		if(PermissionUtils.isPermanentlyDenied(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
	        			//pop up request to change settings
	        			boolean neverShowAgain = sp.getBoolean(getString(R.string.location_nsa), false);
	        			// After a permanent denial, the first occurrence only stores the flag. The
	        			// settings dialog appears from the next permanent denial onward.
	        			if(neverShowAgain) {
	        				PermissionUtils.createSettingsDialog(getActivity(),
	        						getString(R.string.SDE_ALLOW_PERMISSION),
	        						getString(R.string.SDE_PRINT_PORTAL_NEEDS, "location")).show();
	        			} else {
	        				editor.putBoolean(getString(R.string.location_nsa), true);
		    	    		editor.commit();
	        			}
	        		}
	        	}
	        } break;
        }}
	
	@Override
	public void onAddFavorite(LocalDevice device) {
		
	}
	
	@Override
	public void onRemoveFavorite(LocalDevice device) {
		
	}
	
	@Override
	public void onDeviceChanged(DeviceType type, String serialNumber, boolean favorite) {
		// Refreshes the favorite mark of the row whose type and serial number match.
		printerAdapter.setFavoriteById(type, serialNumber, favorite);
	}

	/** Handler used to retry a refresh while tasks are still pending. */
	private Handler refreshHandler = new Handler();

	/** Reloads the list once no tasks are pending. */
	private Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Polls every 1000 ms until no task is pending. If the counter never reaches zero,
			// this keeps reposting.
			if(hasPendingTasks()) {
				refreshHandler.postDelayed(this, 1000L);
			} else {
				// Repeats the typed search if there is text, otherwise reloads around the current
				// location.
				if(searchEdit.getText().length() > 0) {
					searchPrinters();
				} else {
					loadPrintersAt(currentLocation);
					if(currentLocation == null) {
						setLoading(false);
					}
				}
			}
		}
	};
	
	/**
	 * Pull to Refresh. Refresh the list.
	 */
	@Override
	public void onRefresh() {
		// Posted rather than run directly, so it executes after the current refresh callback
		// returns.
		refreshHandler.post(refreshRunnable);
	}
	
	private boolean hasPendingTasks() {
		boolean retVal = false;
		retVal = pendingTaskCount > 0;
		return retVal;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.search_printer_list:
			AppServices.hideKeyboard(getActivity().getParent(), v.getWindowToken());
			break;
		default:
			break;
		}
		// Returns true, so every touch on a view using this listener is consumed.
		return true;
	}

	/**
	 * Shows a communication error dialog with the given error code.
	 * 
	 * @param responseCode the error code to show
	 */
	private void showServerError(int responseCode) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		// The message reads "<server error text> - <code>", for example "... - 7".
		alert.setMessage(String.format("%s - %d", getString(R.string.SDE_UNEXPECTED_SERVER_ERROR), Integer.valueOf(responseCode)))
			 .setTitle(R.string.SDE_COMMUNICATION_ERROR).setIcon(R.drawable.ic_status_nogo);
		AlertDialog errDialog = alert.create();
		GoogleServicesManager.showErrorDialog(getActivity(), errDialog);
	}

	/**
	 * On connection failed.
	 *
	 * @param connectionResult the connection result
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Lets Play services show its own fix with request code 9000; unresolvable failures show
		// the error code instead.
		if (connectionResult.hasResolution()) {
		    try {
		        connectionResult.startResolutionForResult(getActivity(), 9000);
		    } catch (IntentSender.SendIntentException e) {
		    	Logger.printStackTrace(e);
		    }
		} else {
			showServerError(connectionResult.getErrorCode());
		}
	}

	/**
	 * On connected.
	 *
	 * @param bundle the bundle
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// getLastLocation can return null. setCurrentLocation then clears the list and loads
		// nothing.
		Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		setCurrentLocation(location);
	}

	/**
	 * Inits the location source.
	 *
	 * @return true, if successful
	 */
	private boolean initLocationSource() {
		// Returns true when the fixed 0,0 location was used instead of a client. That location is
		// stored only; nothing is loaded from here.
		if(!valmelixEnabled) {
			
			this.buildGoogleClient();
			if (googleApiClient != null) {
				googleApiClient.connect();
			}
			
		} else {
			this.currentLocation = new Location("Unknown");
			this.currentLocation.setLongitude(0.0f);
			this.currentLocation.setLatitude(0.0f);
		}
		
		return valmelixEnabled;
	}
	
	/**
	 * Builds the location service client.
	 */
	private void buildGoogleClient() {
		// The client is built only when Play services are available and the location permission is
		// held. Otherwise googleApiClient stays null and connect is skipped.
		if (GoogleServicesManager.isPlayServicesAvailable(getActivity())) {
			boolean missing = PermissionUtils.isPermissionMissing((Context) getActivity(), 
					Manifest.permission.ACCESS_FINE_LOCATION);
        	if(!missing){
        		googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
    					.addOnConnectionFailedListener(this).addConnectionCallbacks(this).build();
        	}
		} else {
			AppServices.showMessage(getActivity(), R.string.SDE_MAP_SERVICE_NOT);
		}
	}
	

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
}
