/*
 * Shows printer site maps and hands them the device's last known location. Most lifecycle
 * overrides first check a key state. When the check passes they forward to private perform*
 * helpers that call the superclass. When it fails they call the bare superclass method and record
 * createPending, startPending, pendingIntent5 or lifecycleBypassed. A later onStart, onRestart,
 * onResume or onNewIntent that passes the check then replays the skipped steps in order.
 * performCreate picks the map type from intent extras and builds the Play services location
 * client. Once connected, each attached SiteMapFragment receives the last location.
 */
package com.cymelia.mobileprint;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapsInitializer;
import com.cymelia.mobileprint.fragments.PublicSiteMapFragment;
import com.cymelia.mobileprint.fragments.SiteMapFragment;
import com.cymelia.mobileprint.fragments.WorkplaceSiteMapFragment;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.AppServices.ListFilter;
import com.cymelia.mobileprint.manager.GoogleServicesManager;
import com.cymelia.mobileprint.utils.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * An activity that shows printer site maps, either as workplace and public tabs or as a
 * single private or public site map.
 */
public class SiteMapActivity extends TabHostBasicActivity implements LocationListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Fragment tag for the single-fragment layout, whichever map type that fragment shows.
	 */
	public static final String WORKPLACE_TAB = "_workplace";
	private static final String TAG = com.valmelix.FPReflect.getSimpleName(SiteMapActivity.class);
	/**
	 * Stays null when neither extra is present, and only then can tabs appear (see isTabEnabled);
	 * otherwise it fixes a single site type.
	 */
	private ListFilter _mapType;
	private boolean noDefaultMode;
	private boolean onSelectMode;
	/**
	 * Request code for the runtime location permission, matched in onRequestPermissionsResult.
	 */
	private static final int FINE_LOCATION = 3;

	private void performCreate(final Bundle state) {
		// Window features must be requested before any content view is set, so this runs ahead of
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// printers_site is checked first, so an intent carrying both extras yields Private.
		if (getIntent().hasExtra("printers_site")) {

			_mapType = ListFilter.Private;
		} else if (getIntent().hasExtra("public_site")) {
			_mapType = ListFilter.Public;
		} 
		super.onCreate(state);

		// Both flags default to false; performActivityResult reads them to decide whether a result
		// for request 114 ends this activity.
		noDefaultMode = getIntent().getExtras().getBoolean("no_default_device_mode", false);
		onSelectMode = getIntent().getExtras().getBoolean("select_device_mode", false);
		getActionBar().setTitle(R.string.SDE_EXPLORE);
		initLocationSvc();
		MapsInitializer
		.initialize(AppStorage.getApplicationContext(this));

	}

	@Override
	protected void initActOnlyIfTabDisabled() {
		final FragmentManager fragMgr = getFragmentManager();
		final FragmentTransaction secondTransaction = fragMgr.beginTransaction();

		// The public map is chosen only when public print is on and private sites were not
		// requested; with Private, or with public print off, the workplace map is used.
		if (_appState.getUserInfo().isPublicPrintEnabled() && _mapType != ListFilter.Private) {

			secondTransaction.replace(R.id.content_frame, new PublicSiteMapFragment(), WORKPLACE_TAB).commit();
		} else {
			secondTransaction.replace(R.id.content_frame, new WorkplaceSiteMapFragment(), WORKPLACE_TAB).commit();
		}
	}

	@Override
	protected boolean isTabEnabled() {
		// Example: public print on and no site extra gives tabs; public print on with public_site
		// gives false, so initActOnlyIfTabDisabled shows the single public map.
		return _appState.getUserInfo().isPublicPrintEnabled() 
				&& (_mapType == null) ;
	}

	@Override
	protected void addTabs() {	
		// Both tabs receive the same launch extras, so flags such as select_device_mode reach
		// either fragment.
		final Bundle initialArgs = getIntent().getExtras();
		adapter.addTab(createTabCustomView(R.string.SDE_WORKPLACE, R.drawable.ic_bar_workplace_printers ), WorkplaceSiteMapFragment.class, initialArgs);
		adapter.addTab(createTabCustomView(R.string.SDE_PUBLIC, R.drawable.ic_bar_pub_printers ), PublicSiteMapFragment.class, initialArgs);

	}

	private void initLocationSvc() {
		// Without Play services only a message is shown; no connection callbacks are registered,
		// so onConnected never runs for this attempt.
		if (GoogleServicesManager.isPlayServicesAvailable(this)){
			_locationClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		} else {
			AppServices.showMessage(this, R.string.SDE_MAP_SERVICE_NOT);
		}
	}

	/**
	 * Completes the logic for onActivityResult()
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	private void performActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 9000 comes from the resolution started in onConnectionFailed; on success the
		// client is rebuilt from scratch.
		switch (requestCode){
		case 114 :
			if (noDefaultMode || onSelectMode) {
				FPIntent.setResult(this, RESULT_OK, data);
				finish();
			}
			break;
		case 9000:
			if (resultCode == RESULT_OK){
				initLocationSvc();
			}else{
				AppServices.showMessage(this,R.string.SDE_LOCATION_SERVICES_DISABLED);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;     
		}
	}



	@Override
	public void onConnectionFailed(ConnectionResult result){
		// A resolvable failure opens the Play services resolution screen, whose outcome returns
		// through performActivityResult as request 9000; otherwise the raw error code is shown.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				com.valmelix.logger.Logger.printStackTrace(e);
			}
		} else {
			showErrorDialog(result.getErrorCode());
		}
	}

	private void showErrorDialog(final int errorCode) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		// The message is the localized error text, a dash and the code, e.g. "<text> - 7" for
		// error code 7.
		dlgBuilder.setMessage(String.format("%s - %d", getString(R.string.SDE_UNEXPECTED_SERVER_ERROR), errorCode)).setTitle(R.string.SDE_COMMUNICATION_ERROR).setIcon(R.drawable.ic_status_nogo);
		GoogleServicesManager.showErrorDialog(this, dlgBuilder.create());
	}

	@Override
	public void onConnected(Bundle arg0) {
		// With the permission missing, location delivery moves to onRequestPermissionsResult under
		// FINE_LOCATION.
		if (PermissionUtils.isPermissionMissing(this, Manifest.permission.ACCESS_FINE_LOCATION)){
			PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION);
		} else {
			// getLastLocation can return null when no fix is cached; the value is passed on
			// unchanged.
			Location loc = LocationServices.FusedLocationApi.getLastLocation(_locationClient);
			// Each weak reference may already be cleared; sendLocationUpdate skips null and
			// detached fragments, and the cast expects every fragment to be a SiteMapFragment.
			for (WeakReference frag : getAllFragments()){
				com.valmelix.logger.Logger.i(TAG,"frag=" + frag.get());
				sendLocationUpdate(loc,(SiteMapFragment) frag.get());
			}
		}
	}

	private void sendLocationUpdate(final Location loc, SiteMapFragment frag) {
		if (frag != null && !frag.isDetached()) {
			frag.setLocation(loc);
		}
	}

	/**
	 * Suspension and later location changes are ignored, so fragments only get the last known
	 * location at connect time or on permission grant.
	 */
	@Override
	public void onConnectionSuspended(int arg0){
	}

	@Override
	public void onLocationChanged(Location arg0){
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// The location_nsa flag records that a permanent denial was seen once: the first permanent
		// denial only sets it, and the settings dialog appears from the next permanent denial on.
		SharedPreferences p = AppStorage.getSharedPreferences(this,getString(R.string.permission_prefs),Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		switch(requestCode){
		case FINE_LOCATION:
			// An empty grantResults, as delivered when the request is interrupted, counts as a
			// denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Location loc = LocationServices.FusedLocationApi.getLastLocation(_locationClient);
				for (WeakReference frag : getAllFragments()){
					com.valmelix.logger.Logger.i(TAG,"frag=" + frag.get());
					sendLocationUpdate(loc,(SiteMapFragment) frag.get());
				}
			} else {
				if(PermissionUtils.isPermanentlyDenied(this, Manifest.permission.ACCESS_FINE_LOCATION)){
					if(p.getBoolean(getString(R.string.location_nsa),false)){
						PermissionUtils.createSettingsDialog(this, getString(R.string.SDE_ALLOW_PERMISSION), getString(R.string.SDE_PRINT_PORTAL_NEEDS,"location")).show();
					} else {
						e.putBoolean(getString(R.string.location_nsa), true);
						e.commit();
					}
				}
			}
			break;
		}
	}

	// CHECKSTYLE:OFF
	/**
	 * Performs superclass's onDestroy() logic.
	 */
	private void performDestroy() {
		super.onDestroy();
	}

	/**
	 * Performs superclass's onNewIntent() logic.
	 */
	private void performNewIntent(final Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Performs superclass's onPause() logic.
	 */
	private void performPause() {
		super.onPause();
	}

	/**
	 * Performs superclass's onPostCreate() logic.
	 */
	private void performPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Performs superclass's onPostResume() logic.
	 */
	private void performPostResume() {
		super.onPostResume();
	}

	/**
	 * Performs superclass's onRestart() logic.
	 */
	private void performRestart() {
		super.onRestart();
	}

	/**
	 * Performs superclass's onRestoreInstanceState() logic.
	 */
	private void performRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Performs superclass's onResume() logic.
	 */
	private void performResume() {
		super.onResume();
	}

	/**
	 * Performs superclass's onSaveInstanceState() logic.
	 */
	private void performSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Performs superclass's onStart() logic.
	 */
	private void performStart() {
		super.onStart();
	}

	/**
	 * Performs superclass's onStop() logic.
	 */
	private void performStop() {
		super.onStop();
	}

	/**
	 * Performs superclass's onTitleChanged() logic.
	 */
	private void performTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
	}

	/**
	 * Performs superclass's onUserInteraction() logic.
	 */
	private void performUserInteraction() {
		super.onUserInteraction();
	}

	/**
	 * Intent received while the gate was closed; onResume replays it through performNewIntent
	 * after any pending start, then clears it.
	 */
	private transient Intent pendingIntent5;
	/**
	 * Set when the last onResume skipped performResume; onPause, onPostResume, onStop and
	 * onSaveInstanceState then call the bare superclass methods to match.
	 */
	private transient boolean lifecycleBypassed = false;
	/**
	 * Set when onCreate was gated; the next onStart, onRestart, onResume or onNewIntent that
	 * passes the check runs the deferred create and post-create, then clears it.
	 */
	private transient boolean createPending = false;
	/**
	 * Set when onStart was gated; later callbacks replay performStart before their own work.
	 */
	private transient boolean startPending = false;

	/**
	 * Set when state is saved during a bypassed resume, so the next gated onCreate ignores its
	 * saved bundle.
	 */
	private transient boolean restoreSkipped = false;
	/**
	 * When true, deferred creation replays through callOnCreate and callOnPostCreate with
	 * persistedState cast to PersistableBundle instead of performCreate.
	 */
	private transient boolean persistedStatePresent = false;
	/**
	 * Bundle kept by a gated onCreate for the deferred replay; cleared when state is saved during
	 * a bypassed resume.
	 */
	private transient Bundle savedState2 = null;

	private transient Object persistedState ;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Without a valid key every result is dropped, including those for this activity's own
		// requests.
		if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
			com.valmelix.locksmith.LockSmithWrapper.updatePromptState(true);
			if (requestCode == 65281) {
				// result of the key prompt
				if (resultCode == 1) {
					finish();
				} else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
					final String req = data.getDataString();
					com.valmelix.locksmith.LockSmithWrapper.showMdmPrompt(com.valmelix.locksmith.LockSmithWrapper.appContext, req, resultCode);
					finish();
				}
			} else {
				// Every other request passes through revokeOutputGrant before this activity's own
				// handling.
				com.valmelix.locksmith.LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
				performActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// super.onCreate must still run for Android to accept the activity; passing null keeps
		// saved state from being restored before finishing.
		if (!com.valmelix.locksmith.LockSmithWrapper.ensureKeyOrBlock(this)) {
			super.onCreate(null);
			finish();
			return;
		}

		// If the scope cannot be entered, creation is deferred and the bundle kept in savedState2;
		// exitScope in the finally block pairs with a successful enterScope.
		if (com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true)) {
			try {
				createPending = false;
				com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
				// A bundle saved during a bypassed resume is ignored here.
				performCreate(restoreSkipped ? null : savedInstanceState);
				com.valmelix.locksmith.LockSmithWrapper.applySecureFlag(getWindow());

			} finally {
				com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			createPending = true;
			savedState2 = savedInstanceState;
		}
	}

	@Override
	protected void onDestroy() {
		// A missing key also takes the bare superclass path.
		if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && !createPending) {
			// if no onCreate() was called for this activity instance before onDestroy(), do not call into performDestroy()
			performDestroy();
		} else {
			super.onDestroy();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Deferred create and start are replayed first, so performNewIntent reaches a created and
		// started activity.
		if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
			try {
				pendingIntent5 = null;
				com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();

				if (createPending) {
					// onCreate was previously gated. 
					createPending = false;
					if (persistedStatePresent) {
						com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this, savedState2, (PersistableBundle)persistedState);
						com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this, savedState2, (PersistableBundle)persistedState);
					} else {
						performCreate(savedState2);
						performPostCreate(savedState2);
					}
				}

				if (startPending) {
					startPending = false;
					performStart();
				}

				performNewIntent(intent);
			} finally {
				com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
			}

		} else {
			// Kept so onResume can deliver it once the gate opens.
			pendingIntent5 = intent;
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		com.valmelix.locksmith.LockSmithWrapper.updatePromptState(false);

		try {
			// Mirrors whichever path the matching onResume took.
			if (lifecycleBypassed) {
				super.onPause();
			} else {
				performPause();
			}
		} finally {
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		// Without a key, super is called with null so no state is applied, then the activity
		// finishes.
		if (!com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
			super.onPostCreate(null);
			finish();
			return;
		}

		// While create is pending, performPostCreate waits for the replay, which runs it right
		// after performCreate.
		if (createPending) {
			super.onPostCreate(savedInstanceState);
		} else {
			performPostCreate(savedInstanceState);
		}

	}

	@Override
	protected void onPostResume() {
		if (lifecycleBypassed) {
			super.onPostResume();
		} else {
			performPostResume();
		}
	}

	@Override
	protected void onRestart() {
		if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
			com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();

			try {
				if (createPending) {
					// onCreate was previously gated. 
					createPending = false;

					if (persistedStatePresent) {
						com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this, savedState2, (PersistableBundle)persistedState);
						com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this, savedState2, (PersistableBundle)persistedState);
					} else {
						performCreate(savedState2);
						performPostCreate(savedState2);
					}
				}

				// onRestart comes after onStop, so a deferred start is replayed and stopped at
				// once; the real onStart follows the restart.
				if (startPending) {
					startPending = false;
					performStart();
					performStop();
				}

				performRestart();

			} finally {
				com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			super.onRestart(); 
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		performRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// A finishing activity is treated as not on top.
		boolean ontop = !isFinishing();

		if (ontop) {
			com.valmelix.locksmith.LockSmithWrapper.updatePromptState(true);
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// Finishing, screen off, no key or a failed activity check all run only super.onResume and
		// mark lifecycleBypassed, so pause, stop and save mirror the bypass.
		if (!ontop || !pm.isScreenOn() || !com.valmelix.locksmith.LockSmithWrapper.hasValidKey || !com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
			if (!pm.isScreenOn()) {
				com.valmelix.logger.Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}

			lifecycleBypassed = true;
			super.onResume();
			return;
		}

		com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();

		if (createPending) {
			createPending = false;
			if (persistedStatePresent) {
				com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this, savedState2, (PersistableBundle)persistedState);
				com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this, savedState2, (PersistableBundle)persistedState);
			} else {
				performCreate(savedState2);
				performPostCreate(savedState2);
			}
		}

		// start should be invoked before onNewIntent is invoked
		if (startPending) {
			startPending = false;
			performStart();
		}

		// Delivered after the replayed create and start.
		if (pendingIntent5 != null) {
			performNewIntent(pendingIntent5);
			pendingIntent5 = null;
		}

		// Clearing the flag before performResume lets the matching onPause and onStop use the
		// perform* helpers.
		lifecycleBypassed = false;
		com.valmelix.locksmith.LockSmithWrapper.applySecureFlag(getWindow());
		performResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State saved during a bypass is not trusted for restore: restoreSkipped makes the next
		// create ignore it and the kept bundle is dropped.
		if (lifecycleBypassed) {
			restoreSkipped = true;
			savedState2 = null;
			super.onSaveInstanceState(outState);
		} else {
			restoreSkipped= false;
			performSaveInstanceState(outState);
		}
	}

	@Override
	public void onStart() {
		// When the check passes, any pending create is replayed before performStart; otherwise
		// startPending defers the start to onRestart, onResume or onNewIntent.
		if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true)) {
			try {
				startPending = false;
				com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();

				if (createPending) {
					createPending = false;

					if (persistedStatePresent) {
						com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this, savedState2, (PersistableBundle)persistedState);
						com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this, savedState2, (PersistableBundle)persistedState);
					} else {
						performCreate(savedState2);
						performPostCreate(savedState2);
					}
				}
				performStart();
			} finally {
				com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			startPending = true;
			super.onStart();
		}
	}

	@Override
	public void onStop() {
		com.valmelix.locksmith.LockSmithWrapper.updatePromptState(false);

		// Follows the bypass decision of the last onResume.
		if (lifecycleBypassed) {
			super.onStop();
		} else {
			performStop();
		}

		// Logs are flushed each time the activity stops, whichever path ran.
		com.valmelix.logger.Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// Without a key the title still updates through super, then the activity finishes.
		if (!com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
			super.onTitleChanged(title, color);
			finish();
			return;
		}

		// Before the deferred create has run, only the superclass handles the title.
		if (createPending) {
			super.onTitleChanged(title, color);
		} else {
			performTitleChanged(title, color);
		}
	}

	@Override
	public void onUserInteraction() {
		// Each interaction is recorded before the superclass handling runs.
		com.valmelix.locksmith.LockSmithHelper.KeyManager.noteUserActivity();
		performUserInteraction();
	}
}
