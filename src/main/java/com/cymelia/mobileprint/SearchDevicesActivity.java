/*
 * Hosts the printer picker tabs and routes the results of the QR scanner, the site map and
 * permission prompts, with every Android lifecycle callback gated by a LockSmith session. Each
 * public override checks LockSmithWrapper.hasValidKey and KeyManager. When the session allows it,
 * the override forwards to a private *Internal method that calls the superclass and runs this
 * screen's own code. Otherwise it calls only the superclass and records what it skipped in
 * transient flags. Later callbacks (onStart, onRestart, onResume, onNewIntent) replay a deferred
 * create and start before doing their own work. AppServices is started in the real create and
 * stopped in the matching destroy.
 */
package com.cymelia.mobileprint;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.google.android.gms.maps.MapsInitializer;
import com.cymelia.mobileprint.fragments.AddPrintersFragment;
import com.cymelia.mobileprint.fragments.FavoritesFragment;
import com.cymelia.mobileprint.fragments.LocalFragment;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.devices.DeviceAdapter;
import com.cymelia.mobileprint.qrcode.QRCodeScanActivity;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.PermissionUtils;

/**
 * Search Device Pickup activity.
 */
public class SearchDevicesActivity extends TabHostBasicActivity {

	/** Permissions Constants */
	public static final int CAMERA = 0;
	/**
	 * Request codes for runtime permissions, matched by the cases in onRequestPermissionsResult.
	 */
	public static final int WRITE_CONTACTS = 2;
	public static final int FINE_LOCATION = 3;

	// State of lifecycle callbacks deferred until the LockSmith session allows them
	private transient Intent pendingNewIntent;
	/**
	 * Set when onResume took the plain superclass path. onPause, onPostResume, onStop and
	 * onSaveInstanceState then also bypass this screen's own code, so pause and stop stay paired
	 * with the kind of resume that actually ran.
	 */
	private transient boolean resumeSkipped;
	/**
	 * True while onCreate was deferred. onStart, onRestart, onResume or onNewIntent replays it.
	 * While it is set, onDestroy skips AppServices.stop, and onPostCreate and onTitleChanged call
	 * only the superclass.
	 */
	private transient boolean createPending;
	/**
	 * True when onStart ran without the session. The next allowed onRestart, onResume or
	 * onNewIntent replays the start before its own work.
	 */
	private transient boolean startPending;
	/**
	 * Set by onSaveInstanceState while resume is skipped. The next allowed onCreate then passes
	 * null instead of the saved bundle.
	 */
	private transient boolean stateDiscarded;
	/**
	 * When true, a replayed create goes through LockSmithWrapper.callOnCreate and callOnPostCreate
	 * with the persistable bundle, instead of the internal methods.
	 */
	private transient boolean usePersistableState;
	/**
	 * Bundle kept from a deferred onCreate for the replay. It is dropped when state is saved
	 * during a skipped resume.
	 */
	private transient Bundle pendingState;
	private transient Object pendingPersistableState;

	/**
	 * Runs this screen's real setup, either directly from an allowed onCreate or when a later
	 * callback replays a deferred create. The window feature is requested before super.onCreate,
	 * since Android rejects feature requests once window content has been added.
	 */
	private void onCreateInternal(Bundle savedInstanceState) {
		// Show loading window and enable indefinite progress feature
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Singular title while no default printer is set
		if (null == AppState.getInstance().getUser().getDefaultPrinterId())
			getActionBar().setTitle(R.string.SDE_PRINTER);
		else
			getActionBar().setTitle(R.string.SDE_PRINTERS);

		// AppServices started here is stopped in onDestroyInternal, which runs only when this
		// create actually ran.
		MapsInitializer.initialize(AppStorage.getApplicationContext(this));
		AppServices.start(AppStorage.getApplicationContext(this));
	}

	@Override
	protected boolean isTabEnabled() {
		return true;
	}

	@Override
	protected void addTabs() {
		// Each tab gets the launch extras plus a list_filter set to that tab's
		// AppServices.ListFilter. Favorites and Local are always added, giving two to four tabs in
		// all.
		Bundle tabBundle = getIntent().getExtras();
		tabBundle.putSerializable("list_filter", AppServices.ListFilter.Home);
		adapter.addTab(
				createTabCustomView(R.string.SDE_FAVORITE,
						R.drawable.ic_bar_favorite_printers),
				FavoritesFragment.class, tabBundle);

		tabBundle = getIntent().getExtras();
		tabBundle.putSerializable("list_filter", AppServices.ListFilter.Local);
		adapter.addTab(createTabCustomView(R.string.SDE_LOCAL,
				R.drawable.ic_bar_direct_printers), LocalFragment.class,
				tabBundle);

		// Workplace appears only for cloud users, and Public only when the user is also enabled
		// for public printing.
		if (_appState.getUserInfo().isCloudUser()) {

			tabBundle = getIntent().getExtras();
			tabBundle.putSerializable("list_filter",
					AppServices.ListFilter.Private);
			adapter.addTab(
					createTabCustomView(R.string.SDE_WORKPLACE,
							R.drawable.ic_bar_workplace_printers),
					AddPrintersFragment.class, tabBundle);

			if (_appState.getUserInfo().isPublicPrintEnabled()) {
				tabBundle = getIntent().getExtras();
				tabBundle.putSerializable("list_filter",
						AppServices.ListFilter.Public);
				adapter.addTab(createTabCustomView(R.string.SDE_PUBLIC,
						R.drawable.ic_bar_pub_printers),
						AddPrintersFragment.class, tabBundle);
			}
		}
	}

	/**
	 * Reached only from onActivityResult, with a valid key and a request code other than 65281.
	 * Codes 114 and 131 (the site map opened after a location grant) pass a result carrying
	 * selected_device_id back to this activity's caller and close the picker.
	 */
	private void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 114:
			// If we have a result, use it and end the activity
			if (resultCode == RESULT_OK && data != null
					&& data.hasExtra("selected_device_id")) {
				FPIntent.setResult(this, RESULT_OK, data);
				finish();
			}
			break;
		case 131:
			// If we have a result, use it and end the activity
			if (resultCode == RESULT_OK && data != null
					&& data.hasExtra("selected_device_id")) {
				FPIntent.setResult(this, RESULT_OK, data);
				finish();
			}
			break;
		// Code 110 comes from goToQrCode. The result is handed to every FavoritesFragment attached
		// to the fragment manager.
		case 110:
			// The scan started here: the favourites tab stores the scanned printer
			for (android.app.Fragment fragment : getFragmentManager().getFragments()) {
				if (fragment instanceof FavoritesFragment) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		case 9000:
			// Tell the user that location services are disabled
			AppServices.showMessage(this, R.string.SDE_LOCATION_SERVICES_DISABLED);
			break;
		// Unrecognised request codes go to the superclass, so codes used by fragments or the tab
		// host are still delivered.
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing HomeAct, so the user lands on
	 * home rather than on a stack of pickers.
	 */
	@Override
	public void onBackPressed() {
		// In select device mode without a default printer, return to home
		// instead of leaving the app
		if (getIntent().getBooleanExtra("select_device_mode", false)
				&& AppState.getInstance().getUser().getDefaultPrinterId() == null) {
			Intent intent = new FPIntent(this, HomeAct.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LockSmithWrapper.startActivity(this, intent);
		} else {
			super.onBackPressed();
		}
	}

	private void onDestroyInternal() {
		super.onDestroy();
		AppServices.stop();
	}

	/**
	 * For each permission, a grant runs the pending action. A permanent denial only records a flag
	 * in the permission prefs the first time. A permanent denial seen again with that flag already
	 * set shows the settings dialog. For example, a second permanently denied camera request finds
	 * camera_nsa true and opens the dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		SharedPreferences permissions_prefs = AppStorage.getSharedPreferences(this,
				getString(R.string.permission_prefs), 0);
		Editor nsa_editor = permissions_prefs.edit();
		switch (requestCode) {
		case CAMERA: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				goToQrCode();

			} else {
				if (PermissionUtils.isPermanentlyDenied(this,
						Manifest.permission.CAMERA)) {
					if (permissions_prefs.getBoolean(
							getString(R.string.camera_nsa), false)) {
						PermissionUtils
								.createSettingsDialog(
										this,
										getString(R.string.SDE_ALLOW_PERMISSION),
										getString(R.string.SDE_PRINT_PORTAL_NEEDS,
												"camera")).show();
					} else {
						nsa_editor.putBoolean(
								getString(R.string.camera_nsa), true);
						nsa_editor.commit();
					}
				}
			}
			break;
		}
		// clearPendingDevice runs after both the grant and the denial branch, so the queued device
		// is never kept for a later request.
		case WRITE_CONTACTS: {
			// If request is cancelled, the result arrays are empty.
			DeviceAdapter adapter = new DeviceAdapter(this);
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				adapter.addPendingDeviceToContacts();

			} else {
				if (PermissionUtils.isPermanentlyDenied(this,
						Manifest.permission.WRITE_CONTACTS)) {
					if (permissions_prefs.getBoolean(
							getString(R.string.write_contacts_nsa), false)) {
						PermissionUtils
								.createSettingsDialog(
										this,
										getString(R.string.SDE_ALLOW_PERMISSION),
										getString(
												R.string.SDE_PRINT_PORTAL_NEEDS,
												"contacts")).show();
					} else {
						nsa_editor.putBoolean(
								getString(R.string.write_contacts_nsa), true);
						nsa_editor.commit();
					}
				}
			}
			adapter.clearPendingDevice();
			break;
		}
		case FINE_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A location grant opens SiteMapActivity with request code 131, carrying the
				// select_device_mode flag. The chosen device then comes back through
				// onActivityResultInternal.
				boolean deviceSelectMode = getIntent().getExtras().getBoolean(
						"select_device_mode", false);

				Intent mapIntent = new FPIntent(this, SiteMapActivity.class);
				mapIntent.putExtra("select_device_mode",
						deviceSelectMode);
				LockSmithWrapper.startActivityForResult(this, mapIntent, 131);
			} else {
				if (PermissionUtils.isPermanentlyDenied(this,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					if (permissions_prefs.getBoolean(
							getString(R.string.location_nsa), false)) {
						PermissionUtils
								.createSettingsDialog(
										this,
										getString(R.string.SDE_ALLOW_PERMISSION),
										getString(R.string.SDE_PRINT_PORTAL_NEEDS,
												"location")).show();
					} else {
						nsa_editor.putBoolean(
								getString(R.string.location_nsa), true);
						nsa_editor.commit();
					}
				}

			}
			break;
		}

		}
	}

	/**
	 * Starts the scanner with request code 110, which onActivityResultInternal routes to the
	 * favourites tab. If launching throws, the user sees the no-barcode-app message instead.
	 */
	public void goToQrCode() {
		try {
			// Launch the QR code scanner
			Intent scannerIntent = new FPIntent(this, QRCodeScanActivity.class);
			scannerIntent.addCategory(Intent.CATEGORY_DEFAULT);
			LockSmithWrapper.startActivityForResult(this, scannerIntent, 110);
		} catch (Exception e) {
			AppServices.showMessage(this, R.string.SDE_NO_BARCODE_APP);
		}
	}

	/**
	 * This and the following *Internal methods only call the superclass callback. They mark the
	 * path taken when the session allows it, while the overrides call super directly when it does
	 * not.
	 */
	private void onNewIntentInternal(Intent intent) {
		super.onNewIntent(intent);
	}

	private void onPauseInternal() {
		super.onPause();
	}

	private void onPostCreateInternal(Bundle bundle) {
		super.onPostCreate(bundle);
	}

	private void onPostResumeInternal() {
		super.onPostResume();
	}

	private void onRestartInternal() {
		super.onRestart();
	}

	private void onRestoreInstanceStateInternal(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	private void onResumeInternal() {
		super.onResume();
	}

	private void onSaveInstanceStateInternal(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	private void onStartInternal() {
		super.onStart();
	}

	private void onStopInternal() {
		super.onStop();
	}

	private void onTitleChangedInternal(CharSequence title, int color) {
		super.onTitleChanged(title, color);
	}

	private void onUserInteractionInternal() {
		super.onUserInteraction();
	}

	/**
	 * Without a valid key, the result is dropped and not even the superclass sees it. Code 65281
	 * belongs to the LockSmith prompt: result 1 finishes, results 2 to 4 show the MDM prompt with
	 * the returned data string and then finish, and any other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (LockSmithWrapper.hasValidKey) {
			LockSmithWrapper.updatePromptState(true);
			if (requestCode == 65281) {
				if (resultCode == 1) {
					super.finish();
				} else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
					LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext,
							data.getDataString(), resultCode);
					super.finish();
				}
			} else {
				// Every other result first goes through revokeOutputGrant, then through this
				// screen's routing.
				LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
				onActivityResultInternal(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
			// super.onCreate must still run before finishing, because Android requires every
			// onCreate to call through to the superclass.
			super.onCreate(null);
			super.finish();
		} else if (KeyManager.enterScope(this, true)) {
			try {
				createPending = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				// A bundle saved while resume was skipped is ignored, so the screen starts fresh.
				onCreateInternal(stateDiscarded ? null : savedInstanceState);
				LockSmithWrapper.applySecureFlag(
						this.getWindow());
			} finally {
				KeyManager.exitScope();
			}
		} else {
			// Creation is replayed once the session allows it
			createPending = true;
			pendingState = savedInstanceState;
		}
	}

	@Override
	public void onDestroy() {
		// AppServices.stop runs only when the create that started it actually ran. A still-pending
		// create falls back to the plain superclass destroy.
		if (LockSmithWrapper.hasValidKey && !createPending) {
			onDestroyInternal();
		} else {
			super.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
			try {
				// Delivering now supersedes any intent held from an earlier blocked call.
				pendingNewIntent = null;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (createPending) {
					createPending = false;
					if (usePersistableState) {
						LockSmithWrapper.callOnCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
						LockSmithWrapper.callOnPostCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
					} else {
						onCreateInternal(pendingState);
						onPostCreateInternal(pendingState);
					}
				}
				if (startPending) {
					startPending = false;
					onStartInternal();
				}
				onNewIntentInternal(intent);
			} finally {
				KeyManager.exitScope();
			}
		} else {
			// A blocked intent is held, and the next allowed onResume delivers it after any
			// replayed create and start.
			pendingNewIntent = intent;
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		LockSmithWrapper.updatePromptState(false);
		try {
			if (resumeSkipped) {
				super.onPause();
			} else {
				onPauseInternal();
			}
		} finally {
			// exitScope runs in finally, so the scope is left even if the pause code throws.
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		if (!LockSmithWrapper.hasValidKey) {
			super.onPostCreate(null);
			super.finish();
		} else if (createPending) {
			super.onPostCreate(bundle);
		} else {
			onPostCreateInternal(bundle);
		}
	}

	@Override
	protected void onPostResume() {
		if (resumeSkipped) {
			super.onPostResume();
		} else {
			onPostResumeInternal();
		}
	}

	@Override
	protected void onRestart() {
		if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
			LockSmithWrapper.invokeApplicationOnCreate();
			try {
				if (createPending) {
					createPending = false;
					if (usePersistableState) {
						LockSmithWrapper.callOnCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
						LockSmithWrapper.callOnPostCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
					} else {
						onCreateInternal(pendingState);
						onPostCreateInternal(pendingState);
					}
				}
				if (startPending) {
					startPending = false;
					onStartInternal();
					// The replayed start is immediately followed by a stop. This keeps start and
					// stop balanced, because Android calls onStart again right after onRestart.
					onStopInternal();
				}
				onRestartInternal();
			} finally {
				KeyManager.exitScope();
			}
		} else {
			super.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		onRestoreInstanceStateInternal(bundle);
	}

	@Override
	protected void onResume() {
		if (!this.isFinishing()) {
			LockSmithWrapper.updatePromptState(true);
		}
		PowerManager powerManager = (PowerManager) this
				.getSystemService("power");
		// The full path needs all four of these: not finishing, screen on, a valid key and an
		// allowed activity. It replays in the order create, start, held intent, then resume. Any
		// failed check marks the resume as skipped.
		if (!this.isFinishing()
				&& powerManager.isScreenOn() && LockSmithWrapper.hasValidKey
				&& KeyManager.checkActivity(this)) {
			LockSmithWrapper.invokeApplicationOnCreate();
			if (createPending) {
				createPending = false;
				if (usePersistableState) {
					LockSmithWrapper.callOnCreate(this, pendingState,
							(PersistableBundle) pendingPersistableState);
					LockSmithWrapper.callOnPostCreate(this, pendingState,
							(PersistableBundle) pendingPersistableState);
				} else {
					onCreateInternal(pendingState);
					onPostCreateInternal(pendingState);
				}
			}
			if (startPending) {
				startPending = false;
				onStartInternal();
			}
			if (pendingNewIntent != null) {
				Intent heldIntent = pendingNewIntent;
				pendingNewIntent = null;
				onNewIntentInternal(heldIntent);
			}
			resumeSkipped = false;
			LockSmithWrapper.applySecureFlag(
					this.getWindow());
			onResumeInternal();
		} else {
			if (!powerManager.isScreenOn()) {
				Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}
			resumeSkipped = true;
			super.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// While resume is skipped, the saved bundle is marked so the next create ignores it, and
		// any bundle held for a deferred create is dropped.
		if (resumeSkipped) {
			stateDiscarded = true;
			pendingState = null;
			super.onSaveInstanceState(bundle);
		} else {
			stateDiscarded = false;
			onSaveInstanceStateInternal(bundle);
		}
	}

	@Override
	public void onStart() {
		if (LockSmithWrapper.hasValidKey && KeyManager.enterScope(this, true)) {
			try {
				startPending = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (createPending) {
					createPending = false;
					if (usePersistableState) {
						LockSmithWrapper.callOnCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
						LockSmithWrapper.callOnPostCreate(this, pendingState,
								(PersistableBundle) pendingPersistableState);
					} else {
						onCreateInternal(pendingState);
						onPostCreateInternal(pendingState);
					}
				}
				onStartInternal();
			} finally {
				KeyManager.exitScope();
			}
		} else {
			// A blocked start is recorded and still calls the superclass, as Android requires.
			startPending = true;
			super.onStart();
		}
	}

	@Override
	public void onStop() {
		LockSmithWrapper.updatePromptState(false);
		if (resumeSkipped) {
			super.onStop();
		} else {
			onStopInternal();
		}
		// Logs are flushed on every stop, whichever path ran.
		Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// Without a valid key, the activity finishes even on a title change.
		if (!LockSmithWrapper.hasValidKey) {
			super.onTitleChanged(title, color);
			super.finish();
		} else if (createPending) {
			super.onTitleChanged(title, color);
		} else {
			onTitleChangedInternal(title, color);
		}
	}

	@Override
	public void onUserInteraction() {
		// User activity is noted on every interaction, with no session check.
		KeyManager.noteUserActivity();
		onUserInteractionInternal();
	}

}
