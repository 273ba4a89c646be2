/*
 * Shows one public print site passed in the "public_site" intent extra. The name, address,
 * distance and logo are drawn at once, and SiteManager is asked for the full listing; when
 * detailsListener receives it, hours, capabilities, pricing, directions and phone are filled in.
 * In select-device mode the "print here" button favourites the site, makes it the user's default
 * and returns its id as the activity result. Lifecycle callbacks pass through LockSmithWrapper key
 * checks: if the key is not available, create and start are deferred using the flag fields and
 * replayed later from onStart, onRestart, onResume or onNewIntent.
 */
package com.cymelia.mobileprint;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.SiteListing;
import com.cymelia.mobileprint.models.site.SiteViewHelper;
import com.cymelia.mobileprint.models.site.BusinessHours;
import com.cymelia.mobileprint.models.site.SiteInfo;
import com.cymelia.mobileprint.models.site.SiteTag;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.PermissionUtils;

import controls.HoursCell;
import controls.PricingCell;

import java.text.DateFormat;
import java.util.List;

public class SiteDetailsActivity extends BasicActivity implements OnClickListener {
/**
 * Set by onSaveInstanceState when resume had been skipped; a later onCreate then passes null
 * instead of the saved bundle, so that bundle is never restored.
 */
private transient boolean LockSmithWrapper_stateSaveSkipped;

/**
 * True when onResume could not take the key path (finishing, screen off, no valid key, or the
 * activity check failed); onSaveInstanceState reads it to decide whether the saved state can be
 * trusted for a later create.
 */
private transient boolean LockSmithWrapper_resumeSkipped;

/**
 * Set when onStart could not enter the key scope; onStart, onRestart, onResume and onNewIntent
 * replay superOnStart once and clear it.
 */
private transient boolean LockSmithWrapper_startDeferred;

/**
 * Chooses how a deferred create is replayed: when true, through
 * LockSmithWrapper.callOnCreate/callOnPostCreate with the persistent bundle, otherwise through
 * superOnCreate/superOnPostCreate.
 */
private transient boolean LockSmithWrapper_hasPersistedState;

/**
 * True while the site screen has not been built because onCreate could not enter the key scope;
 * onPostCreate, onTitleChanged and onDestroy also check it, and each replay path clears it before
 * building so the UI is built once.
 */
private transient boolean LockSmithWrapper_createDeferred;

/**
 * Intent that arrived through onNewIntent without a usable key; onResume delivers it once and
 * clears it.
 */
private transient Intent LockSmithWrapper_pendingIntent;

/**
 * Static, so one value is shared by every instance; it is recomputed on each superOnCreate and
 * hides the map menu item and is passed to the directions intent builder.
 */
private static boolean MIWrapped;
	/**
	 * Site summary from the intent; after superOnCreate returns normally it is non-null, because a
	 * missing extra finishes the activity first.
	 */
	private SiteInfo _site;
	/**
	 * Full listing, null until detailsListener delivers it; menu, click and permission handlers
	 * that read it depend on it having arrived.
	 */
	private SiteListing _siteDetails;
	private SiteViewHelper siteHelper;
	private SiteManager sitePPRManager;
	/**
	 * Request codes passed to PermissionUtils.requestPermission and matched again in
	 * onRequestPermissionsResult to resume the map or dial action.
	 */
	public static final int FINE_LOCATION = 3;
	public static final int PHONE = 4;
	/**
	 * Set after onDestroy; both listeners check it so late network callbacks do not touch views or
	 * dialogs of a destroyed activity.
	 */
	private boolean isDetached;

	/**
	 * Three outcomes: if the key check fails, only the base create runs with no state and the
	 * activity finishes; if the key scope is entered, the site screen is built now; otherwise the
	 * bundle is stored and creation is deferred to a later callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    		// Only run when the key check passes
    		if(LockSmithWrapper.ensureKeyOrBlock(this)) {
    
    			// Did we get the key?
    			if(LockSmithHelper.KeyManager.enterScope(this, true)) {
    
    				try {
    					// Cleared before building so that no later lifecycle hook replays the
    					// create a second time.
    					LockSmithWrapper_createDeferred = false;
    					// Call Application.onCreate() if necessary
    					LockSmithWrapper.invokeApplicationOnCreate();
    					
    					// A bundle written while resume was skipped is discarded, so the screen
    					// starts fresh instead of restoring it.
    					superOnCreate(LockSmithWrapper_stateSaveSkipped ? null : savedInstanceState);
    					
    					LockSmithWrapper.applySecureFlag(this.getWindow());
    				} finally {
    					// Runs in finally so the key scope is left even if building the screen
    					// throws.
    					LockSmithHelper.KeyManager.exitScope();
    				}
    			} else {
    				// No key yet: the replay paths in onStart, onRestart, onResume and onNewIntent
    				// will see this flag and build the screen later.
    				LockSmithWrapper_createDeferred = true;
    				// Save the bundle for the deferred create
    				LockSmithWrapper_savedState = savedInstanceState;
    			}
    		} else {
    			// The base onCreate must still run before finish, or the platform would reject the
    			// activity for not calling through to super.
    			super.onCreate(null);
    			super.finish();
    		}
		} 

		/**
		 * Builds the actual site screen; it is called directly when the key is available at create
		 * time and replayed later otherwise.
		 */
		private void superOnCreate(Bundle savedInstanceState) {
		// Must be requested before the content view is set
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.SDE_ABBR_SITE_DETAILS);

		// Detect whether the app runs inside the wrapper
		MIWrapped = AppStorage.getVersionName(AppStorage.getPackageInfo(this)).contains(getString(R.string.SDE_VALMELIX));

		Intent intent = getIntent();
		// In select-device mode the screen acts as a picker and returns the chosen site through
		// setResult.
		boolean isSelect = intent.getBooleanExtra("select_device_mode", false);

		if (intent.hasExtra("public_site")) {
			_site = (SiteInfo) intent.getSerializableExtra("public_site");
		}

		// Without a site there is nothing to show, so the activity cancels and returns before any
		// view lookup or network request.
		if (_site == null) {
			AppServices.showMessage(this, R.string.SDE_COULD_NOT_FIND20);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		siteHelper = new SiteViewHelper(this);

		// The "print here" button only gets a listener in select mode; otherwise it is removed
		// from the layout.
		Button printHere = (Button) findViewById(R.id.print_here);
		if (isSelect) {
			printHere.setOnClickListener(this);
		} else {
			printHere.setVisibility(View.GONE);
		}

		// The manager must exist before populateSite, which uses it to start the details request.
		sitePPRManager = SiteManager.create(_appState);
		populateSite();

	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_CANCELED explicitly so a caller waiting for a selection sees that none
		// was made.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected int getChildLayout() {
		return R.layout.site_details;
	}

	/**
	 * Fills the header from the summary alone and shows a device count of 0, then starts the
	 * asynchronous details request whose result arrives in detailsListener.
	 */
	public void populateSite() {

		TextView nameView = (TextView) findViewById(R.id.siteName);
		nameView.setText(_site.getName());
		TextView addressView = (TextView) findViewById(R.id.siteAddress);
		addressView.setText(_site.getStreetAddress1());
		TextView townView = (TextView) findViewById(R.id.siteTown);
		townView.setText(_site.getTownInformation());

		TextView distanceCell = (TextView) findViewById(R.id.distance_to_site);
		siteHelper.showDistance(distanceCell, _site.getLatitude(), _site.getLongitude(),
				AppPreferences.usesMetricUnits(this));
		TextView deviceCountView = (TextView) findViewById(R.id.txtSiteDeviceCount);
		siteHelper.showCount(deviceCountView, 0);
		ImageView imageView = (ImageView) findViewById(R.id.site_icon);
		siteHelper.showImage(imageView, _site.getProviderLogo());
		// The flag is sent as the string "false", not as a boolean.
		sitePPRManager.getSiteById(_site.getId(),
				String.valueOf(false), detailsListener);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.site_details_menu, menu);

		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.directions:  {
			// Refreshes the stored location first, then builds a directions intent from the
			// helper's coordinates to the listing's. The directions view only gets this listener
			// inside populateSiteDetails, so _siteDetails is loaded whenever this branch runs.
			siteHelper.updateLastKnownLocation();
			Logger.e(TAG, " directions pressed= " + view.getId());	 

			LockSmithWrapper.startActivityCompat(this, 
					AppServices.buildDirectionsIntent(siteHelper.getLatitude(), siteHelper.getLongitude(), 
							_siteDetails.getSiteInfo().getLatitude(), _siteDetails.getSiteInfo().getLongitude(), MIWrapped));

			break;
		}
		case R.id.phoneSite: {
			// Without the phone permission it requests it and stops; the PHONE branch of
			// onRequestPermissionsResult repeats the rest once the permission is granted.
			if(PermissionUtils.isPermissionMissing((Context) this, Manifest.permission.CALL_PHONE)){
				PermissionUtils.requestPermission(this, Manifest.permission.CALL_PHONE,PHONE);
				break;
			}
			TelephonyManager mTM = (TelephonyManager) LockSmithWrapper.getSystemServiceCompat(this, Context.TELEPHONY_SERVICE);
			String mPhoneNumber = ActivityUtils.readLine1Number(mTM);
			// If the device reports no line-1 number, the dialog shows the provider id instead of
			// opening the dialer.
			if (mPhoneNumber == null) {
				showDialog();
				break;
			}
			FPIntent dial= new FPIntent(FPIntent.ACTION_DIAL);
			// The provider id is used as the number. The phone view is only made visible when
			// AppServices.isValidPhoneNumber accepts it.
			FPIntent.setDataUri(dial, Uri.parse("tel:" + _siteDetails.getProviderId()));
			LockSmithWrapper.startActivityCompat(this,dial);
			
			break;
		}
		case R.id.print_here: {

			Logger.e(TAG, " select location pressed= " + view.getId());
			// The favourite step is skipped while details are still loading or when the site is
			// already a favourite, so it is not added twice.
			if(_siteDetails!=null && !_siteDetails.getSiteInfo().isFavorite())
				addToFavorites();
			setDefaultSite();
			
			Intent intent1= new FPIntent();
			// The device type is sent as its enum ordinal, so the receiver must use the same
			// DeviceType order to decode it.
			intent1.putExtra("_printer_type", DisplayableDevice.DeviceType.PublicPrintSite.ordinal());
			intent1.putExtra("selected_device_id", _site.getId());
			
			FPIntent.setResult(this, RESULT_OK, intent1);
			finish();
			break;
		}
		default: {
			Logger.e(TAG," not handling item= "+view.getId() );

			break;
		}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The favourite item appears only once the details have loaded; populateSiteDetails and
		// toggleFavorite call invalidateOptionsMenu so this runs again with the current favourite
		// state and shows the matching icon.
		MenuItem item = menu.findItem(R.id.favoritesiteMenu);
		if (_siteDetails != null && item != null) {
			item.setVisible(true);
			int favoriteIcon;
			favoriteIcon = _siteDetails.isFavorite() ? R.drawable.ic_menu_fav_no
					: R.drawable.ic_bar_favorite_printers_sel;
			item.setIcon(favoriteIcon);

			// The map item is shown only when MIWrapped is false, and only after the details have
			// loaded.
			if (!MIWrapped)
				menu.findItem(R.id.mapSiteMenu).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Simple dialog titled with the call string that shows the provider id as its message; tapping
	 * outside it closes it.
	 */
	private void showDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.SDE_CALL);
		dialog.setContentView(R.layout.message_dialog);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		message.setText(_siteDetails.getProviderId());
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else is delegated to the superclass, and its answer
		// is returned.
		boolean success = true;
		switch (item.getItemId()) {
		
		case R.id.favoritesiteMenu: {
			toggleFavorite();
			break;
		}
		case R.id.mapSiteMenu: {
			// Check for permissions before launching the Site Map
			if (PermissionUtils.isPermissionMissing((Context) this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				PermissionUtils.requestPermission(this,Manifest.permission.ACCESS_FINE_LOCATION,FINE_LOCATION);
				break;
			}
			IntentLauncher.showSiteMap(this, "public_site", _site);
			break;
		}
		default: {
			Logger.e(TAG," not handling item="+item.getItemId() );

			success = super.onOptionsItemSelected(item);
			break;
		}
		}
		return success;

	}

	/**
	 * The local favourite flag flips at once inside add or remove, without waiting for the server
	 * reply, and the menu is invalidated so the icon matches the new state.
	 */
	private void toggleFavorite() {
		if (_siteDetails.isFavorite()) {
			removeFromFavorites();
		} else {
			addToFavorites();
		}

		invalidateOptionsMenu();
	}

	/**
	 * Sends the removal request, marks the listing as not favourite, then clears the user's
	 * default if it points at this site's device id.
	 */
	private void removeFromFavorites() {
		
				this.sitePPRManager.removeSiteFromFavorites(_siteDetails
						.getDeviceId(), _siteDetails
						.getSiteName(), favoritesListener, false);
				_siteDetails.getSiteInfo().setFavorite(
						false);
				CloudPrintUser user =_appState
						.getUserInfo();
		// The null check comes first so equals is never called on a missing default id.
		if (user.getDefaultPrinterId() != null
				&& user.getDefaultPrinterId().equals(
						_siteDetails.getDeviceId())) {
			user.removeDefault();
		}

	}

	/**
	 * add to favorites
	 */
	private void addToFavorites() {
		// Makes the site the user's default before sending the add request by summary id and name,
		// then marks the listing as favourite locally.
		AppState.getInstance().getUser()
				.setDefault(_siteDetails);
				sitePPRManager.addSiteToFavorites(_site.getId(),_site.getName(),
						favoritesListener);
		_siteDetails.getSiteInfo().setFavorite(true);
	}
	/**
	 * set the user default site
	 */
	private void setDefaultSite() {
		// Stores the listing as the user's default; in select mode this runs even when the
		// favourite step was skipped.
		_appState.getUserInfo().setDefault(_siteDetails);
	}

	/**
	 * populate the site details
	 * 
	 * @param siteDetails
	 */
	private void populateSiteDetails(SiteListing siteDetails) {
		// Hours and pricing sections stay hidden unless their lists are non-empty, and
		// capabilities decide their own visibility. The menu is invalidated so the favourite and
		// map items can now appear.
		_siteDetails = siteDetails;
		if (_siteDetails.getBusinessHours().size() > 0) {
			LinearLayout hoursSection = (LinearLayout) findViewById(R.id.hours);
			hoursSection.setVisibility(View.VISIBLE);
			loadHours(_siteDetails.getBusinessHours());
		}

		loadCapabilities(_siteDetails.getSiteInfo());
		if (_siteDetails.getSiteTags().size() > 0) {
			LinearLayout pricingSection = (LinearLayout) findViewById(R.id.pricing);
			pricingSection.setVisibility(View.VISIBLE);
			loadPricing(_siteDetails.getSiteTags(),
					_siteDetails.getCurrency());
		}
		invalidateOptionsMenu();
		TextView directions=(TextView) findViewById(R.id.directions);
		TextView phone=(TextView) findViewById(R.id.phoneSite);
		
		// Show directions only when supported
		if(siteHelper.isLocationKnown())
			directions.setVisibility(View.VISIBLE);
		directions.setOnClickListener(this);
		
		// The phone view is shown only when the provider id passes AppServices.isValidPhoneNumber.
		if(_siteDetails != null && AppServices.isValidPhoneNumber(_siteDetails.getProviderId())){
			phone.setVisibility(View.VISIBLE);
		}
		phone.setOnClickListener(this);

	}

	/**
	 * Setup the hours of operations table
	 * 
	 * @param hours
	 */
	private void loadHours(List<BusinessHours> hours) {
		// Adds one HoursCell for each BusinessHours entry. The start and end values are mapped
		// through getDayNameResource; when they are equal one day name is shown, otherwise "start
		// - end". Times use the locale's short time style, such as "9:00 AM - 5:00 PM".
		LinearLayout layout = (LinearLayout) findViewById(R.id.hours_content);

		for (BusinessHours hour : hours) {
			HoursCell hoursCell = new HoursCell(this);
			String dates = getString(hour.getDayNameResource(hour
					.getStartHour()));
			if (hour.getStartHour() != hour.getEndHour()) {
				dates += " - " + getString(hour.getDayNameResource(hour.getEndHour()));
			}
			hoursCell.setDays(dates);
			DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
			String hours_time = formatter.format(hour.getStartDate());
			hours_time += " - " + formatter.format(hour.getEndDate());
			hoursCell.setHours(hours_time);
			layout.addView(hoursCell);
		}
	}

	/**
	 * load the capabilities
	 * 
	 * @param siteInfo
	 */
	private void loadCapabilities(SiteInfo siteInfo) {
		// The capabilities block is revealed only if at least one of color, duplex or staples is
		// supported; each label is then shown only for its own supported feature.
		if (siteInfo.isColorSupported() || siteInfo.isDuplexSupported() || siteInfo.isStaplesSupported()) {
			LinearLayout capabilities = (LinearLayout) findViewById(R.id.capabilities);
			capabilities.setVisibility(View.VISIBLE);
			TextView color = (TextView) findViewById(R.id.color);
			TextView two_sided = (TextView) findViewById(R.id.two_sided);
			TextView staple = (TextView) findViewById(R.id.staple);

			if (siteInfo.isColorSupported()) {
				color.setVisibility(View.VISIBLE);
			}
			color.setText(R.string.SDE_COLOR);

			if (siteInfo.isDuplexSupported()) {
				two_sided.setVisibility(View.VISIBLE);
				two_sided.setText(R.string.SDE_2_SIDED);
			}

			if (siteInfo.isStaplesSupported()) {
				staple.setVisibility(View.VISIBLE);
				staple.setText(R.string.SDE_STAPLE);
			}
		}
	}

	
	/**
	 * Adds one PricingCell for each tag. The price text is the currency string joined directly to
	 * String.valueOf(value) with no space or rounding; for example "$" and a value printed as 5
	 * give "$5".
	 */
	private void loadPricing(List<SiteTag> pricings, String currency) {
		LinearLayout pricing = (LinearLayout) findViewById(R.id.pricing_content);
		pricing.setVisibility(View.VISIBLE);

		for (SiteTag pricingType : pricings) {

			PricingCell pCell = new PricingCell(this);
			String pricing_price = currency
					+ String.valueOf(pricingType.getValue());
			pCell.setPrice(pricing_price);
			pCell.setName(pricingType.getText());
			pricing.addView(pCell);
		}

	}

	/**
	 * Drives the indeterminate progress spinner requested in superOnCreate, hands a successful
	 * listing to populateSiteDetails and shows an error dialog on failure. Each callback does
	 * nothing once isDetached is set.
	 */
	private final SiteListingListener detailsListener = new SiteListingListener() {

		@Override
		public void onTaskStart() {
			if(!isDetached) setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onTaskFinish() {
			if(!isDetached) setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onSiteDetailsRetrieved(SiteListing siteDetails) {
			if(!isDetached) populateSiteDetails(siteDetails);
		}

		@Override
		public void onCallFailed(CallFailure error) {
			if(!isDetached) ErrorDialogs.showErrorDialog(SiteDetailsActivity.this, error);
		}
	};

	/**
	 * Same spinner and error handling as detailsListener; on success it shows a message formatted
	 * with the site name the server returned.
	 */
	private final SiteTaskListener favoritesListener = new SiteTaskListener() {

		@Override
		public void onTaskStart() {
			if(!isDetached) setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onTaskFinish() {
			if(!isDetached) setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onCallFailed(CallFailure error) {
			if(!isDetached) ErrorDialogs.showErrorDialog(SiteDetailsActivity.this, error);
		}

		@Override
		public void onSiteFavoriteAdded(String siteName) {
			if(!isDetached) AppServices.showFormattedMessage(SiteDetailsActivity.this,
					R.string.SDE_SITEPCTADDED_FAVORITE_LIST,
					new String[] { siteName });
		}

		@Override
		public void onSiteFavoriteRemoved(String siteName) {
			if(!isDetached) AppServices.showFormattedMessage(SiteDetailsActivity.this,
					R.string.SDE_SITEPCTREMOVED_FROM_FAVORITE,
					new String[] { siteName });
		}
	};


	@Override
	protected void onDestroy() {
		// Both branches run the base onDestroy and then set isDetached, so later listener
		// callbacks are ignored.
		if (LockSmithWrapper.hasValidKey && !LockSmithWrapper_createDeferred) {
			superOnDestroy();

		} else {
			super.onDestroy();
			isDetached=true;
		}
	
	}
	
	private void superOnDestroy() {

	super.onDestroy();
	isDetached=true;
	
	}
	
 	/* Permissions enforcement. Dispatches response to permissions requests */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionGranted){

        // Per-permission flags in this preferences file record that a permanent denial has already
        // been seen once. The first permanent denial only records the flag; each later one shows a
        // dialog pointing to the app settings.
        SharedPreferences permissionsPref=AppStorage.getSharedPreferences(this,getString(R.string.permission_prefs),Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor=permissionsPref.edit();

        switch (requestCode){

            case FINE_LOCATION: {

                // An empty result array, as when the request is cancelled, counts as denied. A
                // grant opens the map exactly as the menu item would.
                if(permissionGranted.length >0 && permissionGranted[0]== PackageManager.PERMISSION_GRANTED){
        			IntentLauncher.showSiteMap(this, "public_site", _site);
				} else{
				 	if(PermissionUtils.isPermanentlyDenied(this,Manifest.permission.ACCESS_FINE_LOCATION)){

                        if(permissionsPref.getBoolean(getString(R.string.location_nsa),false)){
                            
                            PermissionUtils.createSettingsDialog(this,getString(R.string.SDE_ALLOW_PERMISSION),getString(R.string.SDE_PRINT_PORTAL_NEEDS,"location")).show();
                            
                        } else{
                            prefEditor.putBoolean(getString(R.string.location_nsa),true);
                            prefEditor.commit();
                        }
                    }       
					
				}  
            }
				break;

            case PHONE: {

                // A grant repeats the dial path from onClick; the break inside exits the whole
                // switch when no line-1 number is available.
                if(permissionGranted.length > 0 && permissionGranted[0]== PackageManager.PERMISSION_GRANTED){
                    TelephonyManager mTM = (TelephonyManager) LockSmithWrapper.getSystemServiceCompat(this, Context.TELEPHONY_SERVICE);
			String mPhoneNumber = ActivityUtils.readLine1Number(mTM);
			if (mPhoneNumber == null) {
				showDialog();
				break;
			}
			FPIntent dial= new FPIntent(FPIntent.ACTION_DIAL);
			FPIntent.setDataUri(dial, Uri.parse("tel:" + _siteDetails.getProviderId()));
			LockSmithWrapper.startActivityCompat(this,dial);
                } else{
                    if(PermissionUtils.isPermanentlyDenied(this,Manifest.permission.CALL_PHONE)){
                        if(permissionsPref.getBoolean(getString(R.string.phone_nsa),false)){
                            
                            PermissionUtils.createSettingsDialog(this,getString(R.string.SDE_ALLOW_PERMISSION),getString(R.string.SDE_PRINT_PORTAL_NEEDS,"phone")).show();
                            
                        } else{
                            prefEditor.putBoolean(getString(R.string.phone_nsa),true);
                            prefEditor.commit();
                        }
                    }
                }
            }
                break;


            }
        }
    

    /**
     * These superOnX helpers each call straight through to the BasicActivity method, so wrapper
     * hooks and replay paths reach the same base behaviour; superOnCreate is the one that also
     * builds the screen.
     */
    private void superOnActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
    }

    private void superOnNewIntent(Intent intent) {
      super.onNewIntent(intent);
    }

    private void superOnPause() {
      super.onPause();
    }

    private void superOnPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
    }

    private void superOnPostResume() {
      super.onPostResume();
    }

    private void superOnRestart() {
      super.onRestart();
    }

    private void superOnRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

    private void superOnResume() {
      super.onResume();
    }

    private void superOnSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
    }

    private void superOnStart() {
      super.onStart();
    }

    private void superOnStop() {
      super.onStop();
    }

    private void superOnTitleChanged(CharSequence title, int color) {
      super.onTitleChanged(title, color);
    }

    private void superOnUserInteraction() {
      super.onUserInteraction();
    }

        /**
         * Bundle stored by a deferred onCreate and handed to the replayed create and post-create;
         * onSaveInstanceState clears it when resume was skipped.
         */
        private transient Bundle LockSmithWrapper_savedState;

        /**
         * Cast to PersistableBundle only when LockSmithWrapper_hasPersistedState selects the
         * callOnCreate replay path.
         */
        private transient Object LockSmithWrapper_savedPersistentState;

        @Override
        protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
          // Without a valid key the result is dropped entirely and the base handler is never
          // called.
          if (LockSmithWrapper.hasValidKey) {
            // Adjust the "Key Prompt" flag
            LockSmithWrapper.updatePromptState(true);

            // Is this the result of the Key Prompt?
            if (requestCode == 65281) {
              // Result code 1 closes the activity; codes 2, 3 and 4 show the prompt with the
              // returned data string and code, then close it. Other codes for this request do
              // nothing.
              if (resultCode == 1) {
                super.finish();
              } else if (resultCode == 2
                  || resultCode == 3
                  || resultCode == 4) {
                /*
                 * Show the prompt with the error message
                 */
                LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(),
                    resultCode);

                super.finish();
              }
            } else {
              // Ordinary results pass through revokeOutputGrant before reaching the base handler.
              LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);

              /* Call the Activity */
              superOnActivityResult(requestCode, resultCode, data);
            }
          }
        }

        /**
         * Without a usable key the intent is kept in LockSmithWrapper_pendingIntent for onResume
         * and also forwarded now. With a key, any deferred create and start are replayed in
         * platform order before the intent is delivered, and the key scope is left in finally.
         */
        @Override
        protected void onNewIntent(final Intent intent) {
          /* No key, no service */
          if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            /* Store for later delivery */
            LockSmithWrapper_pendingIntent = intent;

            /* Drop through to the normal behavior */
            super.onNewIntent(intent);

          } else {
            try {
              // Clear any previously received intent
              LockSmithWrapper_pendingIntent = null;

              // Initialize the application
              LockSmithWrapper.invokeApplicationOnCreate();

              /*
               * Should the onCreate be fired now?
               */
              if (LockSmithWrapper_createDeferred) {
                LockSmithWrapper_createDeferred = false;

                if (LockSmithWrapper_hasPersistedState) {
                  LockSmithWrapper.callOnCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                  LockSmithWrapper.callOnPostCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                } else {
                  superOnCreate(LockSmithWrapper_savedState);
                  superOnPostCreate(LockSmithWrapper_savedState);
                }
              }

              /*
               * Should the onStart be fired now?
               */
              if (LockSmithWrapper_startDeferred) {
                LockSmithWrapper_startDeferred = false;

                /* onStart */
                superOnStart();
              }

              /* Send on the Intent */
              superOnNewIntent(intent);


            } finally {
              LockSmithHelper.KeyManager.exitScope();
            }
          }
        }

        @Override
        protected void onPause() {
          /* Adjust the Key Prompt state */
          LockSmithWrapper.updatePromptState(false);

          // The key scope is left in finally whichever base path runs.
          try {
            if (LockSmithWrapper_resumeSkipped) {
              super.onPause();
            } else {
              superOnPause();
            }
          } finally {
            LockSmithHelper.KeyManager.exitScope();
          }
        }

        @Override
        protected void onPostCreate(final Bundle savedInstanceState) {
        	// Without a key the activity finishes. During a deferred create only the base
        	// post-create runs here, because the replay calls superOnPostCreate itself.
        	if (!LockSmithWrapper.hasValidKey) {
        		super.onPostCreate(null);

        		super.finish();

        	} else {
        		// Are we in deferred create mode?
        		if(LockSmithWrapper_createDeferred) {
        			super.onPostCreate(savedInstanceState);
        		} else {
        			superOnPostCreate(savedInstanceState);
        		}
        	}
        }

        @Override
        protected void onPostResume() {
          if (LockSmithWrapper_resumeSkipped) {
            super.onPostResume();
          } else {
            superOnPostResume();
          }
        }

        @Override
        protected void onRestart() {
          // Only with a valid key and a passing activity check are a deferred create and start
          // replayed; otherwise just the base onRestart runs.
          if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();

            try {
              /*
               * Should the onCreate be fired now?
               */
              if (LockSmithWrapper_createDeferred) {
                LockSmithWrapper_createDeferred = false;

                if (LockSmithWrapper_hasPersistedState) {
                  LockSmithWrapper.callOnCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                  LockSmithWrapper.callOnPostCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                } else {
                  superOnCreate(LockSmithWrapper_savedState);
                  superOnPostCreate(LockSmithWrapper_savedState);
                }
              }

              /*
               * Should the onStart be fired now?
               */
              if (LockSmithWrapper_startDeferred) {
                LockSmithWrapper_startDeferred = false;

                /*
                 * Replay the missed onStart() and finish the cycle with onStop()
                 */
                superOnStart();

                // The platform calls onStart again after onRestart, so the replayed start is
                // closed with a stop first to keep start and stop calls balanced.
                superOnStop();
              }

              /* onRestart */
              superOnRestart();

            } finally {
              LockSmithHelper.KeyManager.exitScope();
            }
          } else {
            super.onRestart();
          }
        }

        @Override
        protected void onRestoreInstanceState(final Bundle savedInstanceState) {
          superOnRestoreInstanceState(savedInstanceState);
        }

        /**
         * The key path runs only when the activity is not finishing, the screen is on and the key
         * check passes. It replays create and start, delivers a pending intent once, clears the
         * skip flag and reapplies the secure window flag. Otherwise the skip is recorded and only
         * the base resume runs.
         */
        @Override
        protected void onResume() {
            /* Adjust the Key Prompt state */
          if (!this.isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
          }

          // Check if the screen is ON
          PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

          /* is the key accessible */
          if (!this.isFinishing() && pm.isScreenOn() && LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {

              LockSmithWrapper.invokeApplicationOnCreate();

                /*
                 * Should the onCreate be fired now?
                 */
                if (LockSmithWrapper_createDeferred) {
                  LockSmithWrapper_createDeferred = false;

                  if (LockSmithWrapper_hasPersistedState) {
                    LockSmithWrapper.callOnCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                    LockSmithWrapper.callOnPostCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                  } else {
                    superOnCreate(LockSmithWrapper_savedState);
                    superOnPostCreate(LockSmithWrapper_savedState);
                  }
                }

                /*
                 * Should the onStart be fired now?
                 */
                if (LockSmithWrapper_startDeferred) {
                  LockSmithWrapper_startDeferred = false;

                  superOnStart();
                }

                if (LockSmithWrapper_pendingIntent != null) {
                  superOnNewIntent(LockSmithWrapper_pendingIntent);
                  LockSmithWrapper_pendingIntent = null;
                }

                /* Clear the flags */
                LockSmithWrapper_resumeSkipped = false;
                LockSmithWrapper.applySecureFlag(this.getWindow());

                superOnResume();

          /* Don't have access to the key yet */
          } else {
            if(!pm.isScreenOn())
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            LockSmithWrapper_resumeSkipped = true;
                
            super.onResume();

          }
        }

        @Override
        protected void onSaveInstanceState(final Bundle savedInstanceState) {
          // When resume was skipped, the stored create bundle is dropped and the state-save flag
          // is set so a later onCreate ignores its bundle.
          if (LockSmithWrapper_resumeSkipped) {
            /* Set the flag */
            LockSmithWrapper_stateSaveSkipped = true;

            LockSmithWrapper_savedState = null;

            super.onSaveInstanceState(savedInstanceState);

          /* Normal behavior */
          } else {
            /* Set the flag */
            LockSmithWrapper_stateSaveSkipped = false;

            superOnSaveInstanceState(savedInstanceState);
          }
        }

        /**
         * enterScope is only tried when hasValidKey is true; on success the finally block leaves
         * the scope, and on failure the start is marked for replay.
         */
        @Override
        protected void onStart() {
          // Are we allowed to fetch the key now?
          if (!LockSmithWrapper.hasValidKey ||
              !LockSmithHelper.KeyManager.enterScope(this, true)) {

            /*
             * Defer the start
             */
            LockSmithWrapper_startDeferred = true;

            super.onStart();

          } else {
            try {
              LockSmithWrapper_startDeferred = false;

              LockSmithWrapper.invokeApplicationOnCreate();

              /*
               * Should the onCreate be fired now?
               */
              if (LockSmithWrapper_createDeferred) {
                LockSmithWrapper_createDeferred = false;

                if (LockSmithWrapper_hasPersistedState) {
                  LockSmithWrapper.callOnCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                  LockSmithWrapper.callOnPostCreate(this, LockSmithWrapper_savedState, (PersistableBundle)LockSmithWrapper_savedPersistentState);
                } else {
                  superOnCreate(LockSmithWrapper_savedState);
                  superOnPostCreate(LockSmithWrapper_savedState);
                }
              }

              // Start runs only after any deferred create has been replayed, so the screen exists
              // before it starts.
              superOnStart();

            } finally {
              LockSmithHelper.KeyManager.exitScope();
            }
          }
        }

        @Override
        protected void onStop() {
          /* Adjust the Key Prompt state */
          LockSmithWrapper.updatePromptState(false);

          // The prompt state is cleared first, and pending log lines are flushed after the base
          // stop.
          if (LockSmithWrapper_resumeSkipped) {
            super.onStop();
          } else {
            superOnStop();
          }

          /* flush pending log lines */
          Logger.flushLogs();
        }

        @Override
        protected void onTitleChanged(final CharSequence title, final int color) {
          // Without a key the activity finishes; while creation is deferred, the title change goes
          // straight to the base class.
          if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);

            super.finish();

          } else {
            /*
             * Check for the deferred create
             */
            if (LockSmithWrapper_createDeferred) {
              super.onTitleChanged(title, color);
            } else {
              superOnTitleChanged(title, color);
            }
          }
        }

        /**
         * Reports the interaction to the KeyManager before forwarding it to the base class.
         */
        @Override
        public void onUserInteraction() {
          // Refresh the KeyManager
          LockSmithHelper.KeyManager.noteUserActivity();
          
          superOnUserInteraction();
        }

}
