/*
 * Shows the details of one local printer, taken from the launching intent's "localdevice" extra,
 * and asks the discovery manager for that printer's info by IP address. LocalHandler receives
 * discovery messages while the activity is resumed. On a capability reply it loads the
 * capabilities into the printer and fills the status, capability, info and location views. The
 * favorite menu item flips the printer's favorite flag, which updates the local store, the user's
 * default printer and device listeners. Every lifecycle override is gated by LockSmith key and
 * scope checks. When a gate refuses, the real work (the perform* methods) is deferred through
 * flags and replayed by a later onStart, onRestart, onResume or onNewIntent that passes.
 */
package com.cymelia.mobileprint;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.ActivityUtils;

import controls.PrinterStatusUI;
import controls.SiteCell;
import controls.TitleDetail;

import java.util.ArrayList;
import java.util.List;

public class LocalPrinterDetailsActivity extends BasicActivity {

	@Override
	protected int getChildLayout() {
		return R.layout.printer_details;
	}

	public static String TAG = FPReflect
			.getSimpleName(LocalPrinterDetailsActivity.class);
	// create
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private void performCreate(Bundle BdlSavedInstanceState) {
		// requestWindowFeature has to run before the window gets its content, so it comes ahead of
		// super.onCreate and initContent.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(BdlSavedInstanceState);
		initContent();
		LocalPrinterDetailsActivity.this.getActionBar().setTitle(
				R.string.SDE_PRINTER_DETAILS);
		setProgressBarIndeterminateVisibility(true);
		// The handler and the detail list are created here, but the handler only receives messages
		// once performResume registers it, so addedDetails exists before any reply reaches
		// setDetail.
		localHandler = new LocalHandler();
		addedDetails = new ArrayList<String>();
	}

	// handles discovery events by their message codes
	private class LocalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bdl = msg.getData();
			// Every message, whatever its code, first hides the title-bar spinner that
			// performCreate turned on.
			LocalPrinterDetailsActivity.this
					.setProgressBarIndeterminateVisibility(false);
			switch (msg.what) {
			case 2000:
			case 2005:
				bdl.getParcelableArrayList("printer_list");
				break;
			case 2001:
				AppServices
						.showMessageDialog(LocalPrinterDetailsActivity.this,
								LocalPrinterDetailsActivity.this.getResources()
										.getString(R.string.SDE_DISCOVERY_FAILED));
				break;
			case 2007:
				// The unsupported-device dialog is shown only when the bundle carries a non-empty
				// "deviceid".
				String ipaddress = getIpaddress(bdl);
				if (!TextUtils.isEmpty(ipaddress)) {
					AppServices
							.showMessageDialog(LocalPrinterDetailsActivity.this, LocalPrinterDetailsActivity.this.getResources()
									.getString(R.string.SDE_UN_SUPPORTED_DEVICE));
				}
				break;
			case 2003:
				// Capabilities are applied only when the extra is present and has a non-empty
				// PrinterAddress; otherwise the status is reset to 0. loadCapabilities must run
				// first, because the populate methods read from the printer object.
				XeroxPrinterInfo printerCapability = (XeroxPrinterInfo) FPIntent
						.getExtra(bdl, "printer_capability");
				if ((printerCapability != null)
						&& (!TextUtils
								.isEmpty(printerCapability.PrinterAddress))) {
					printer.loadCapabilities(printerCapability);
					populateCapabilities();
					populateInfo();
					populateLocation();
					statusUI.setLocalPrinterStatus(printerCapability.DeviceStatus.DeviceState);
				} else {
					statusUI.setLocalPrinterStatus(0);
				}
				break;
			case 2004:
			case 2006:
				break;
			// Any code not listed above resets the status to 0, the same as a failed capability
			// reply.
			default:
				statusUI.setLocalPrinterStatus(0);
			}
		}
	}


	// required members
	private transient Bundle savedState;
	/**
	 * True while the gated create work has not run yet; savedState then holds the bundle to replay
	 * it with.
	 */
	private transient boolean createSuppressed;
	/**
	 * True when the last onResume only called super, so the own pause, post-resume, stop and save
	 * work is skipped to match.
	 */
	private transient boolean resumeSkipped;
	private transient boolean restoreWithPersistable;
	/**
	 * Set when state was saved while resume was skipped; onCreate then ignores the incoming
	 * bundle.
	 */
	private transient boolean savedWhilePaused;
	/**
	 * True when onStart was refused; the next passing onRestart, onNewIntent or onResume replays
	 * performStart.
	 */
	private transient boolean startSuppressed;
	private transient Object savedPersistentState;
	/**
	 * An intent that arrived while the gate refused; onResume delivers it once the gate passes.
	 */
	private transient Intent pendingIntent;

	// members, fields
	private TitleDetail _titleDetail;
	/**
	 * Titles of the rows already shown, so repeated capability replies never add the same row
	 * twice.
	 */
	private List<String> addedDetails;
	private PrinterStatusUI statusUI;
	/**
	 * Shared by populateLocation and populateInfo, each of which reassigns it before use.
	 */
	private LinearLayout subSection;
	// devices
	private LocalDevice printer;
	private LocalDeviceStore localManager;
	private LocalHandler localHandler;

	// Options Menu
	// ////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.printer_details_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on printer having been set by initContent. After toggleFavorite,
		// invalidateOptionsMenu brings the call back here to swap the icon.
		if (printer.isFavorite()) {
			menu.findItem(R.id.favorite).setIcon(
					R.drawable.ic_menu_fav_no);
		} else {
			menu.findItem(R.id.favorite).setIcon(
					R.drawable.ic_bar_favorite_printers_sel);
		}
		menu.findItem(R.id.favorite).setVisible(true);
		menu.findItem(R.id.map).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.favorite:
			toggleFavorite();
			handled = true;
			break;
		default:
			// Unknown items are logged and then passed to the superclass, whose result is
			// returned.
			Logger.e(TAG,
					" not handling item=" + item.getItemId());
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void performResume() {
		super.onResume();
		// Paired with the removal in performPause, so discovery messages reach this screen only
		// while it is resumed.
		ActivityUtils.getDiscoveryManager(this).AddCallbackHandler(localHandler);
	}

	private void performPause() {

		super.onPause();
		ActivityUtils.getDiscoveryManager(this).RemoveCallbackHandler(localHandler);

	}

	private void initContent() {
		localManager = new LocalDeviceStore(
				this.getDbHelper());
		// The launching intent must carry a LocalDevice under "localdevice", because
		// populatePrinterCell and the discovery request below dereference it.
		printer = (LocalDevice) this
				.getIntent().getSerializableExtra(
						"localdevice");
		statusUI= (PrinterStatusUI) this.findViewById(R.id.printerStatusUI1);
		populatePrinterCell();
		ActivityUtils.getDiscoveryManager(this).getPrinterInfo(printer.getIpAddress());
		statusUI.showProgress();
	     // The add/remove cell and its divider never appear here. The location title stays hidden
	     // until populateLocation finds a street address.
	     findViewById(R.id.addorremove_cell).setVisibility(View.GONE);
		findViewById(R.id.addorremove_cell_devider).setVisibility(View.GONE);
		findViewById(R.id.location_title).setVisibility(View.GONE);
	}

	private void toggleFavorite() {

		boolean newFavoriteState = false;
		if (!printer.isFavorite()) {
			newFavoriteState = true;
		}
		// Listeners get the new state explicitly, before the printer object and the store are
		// updated.
		DeviceListenerRegistry.getInstance().notifyListeners(
				DisplayableDevice.DeviceType.Local,
				printer.getDeviceId(), newFavoriteState);

		printer.setIsFavorite(newFavoriteState);
		if (newFavoriteState) {
			// Making a printer a favorite caches it and sets it as the user's default.
			// Unfavoriting uncaches it and clears the default only when the default is this
			// device, so a different default printer is left alone.
			localManager.storeCachedDevice(printer);
			_appState.getUserInfo().setDefault(printer);

		} else {
			localManager.removeCachedDevice(printer);
			String curDefaultPrinterId = _appState.getUserInfo()
					.getDefaultPrinterId();
			if (curDefaultPrinterId != null
					&& curDefaultPrinterId.equals(printer.getDeviceId())) {
				_appState.getUserInfo().removeDefault();
			}

		}
		invalidateOptionsMenu();
	}

	private void populatePrinterCell() {
		SiteCell siteCell=(SiteCell) this.findViewById(R.id.printer_cell);
		siteCell.setDistanceToSiteVisibility(View.GONE);
		siteCell.setSiteName(printer.getDeviceName());
		siteCell.setSiteAddress(printer.getIpAddress());
		siteCell.setSiteTown(printer.getModelName());
        // Service name, port and resource path go only to the debug log; they are not shown in the
        // cell.
        Logger.d("Local device", "service name: " + printer.getServiceName() + "\n"
				+ "port: " + printer.getPort() + "\n" + "resourcepath: "
				+ printer.getResourcePath());
		siteCell.setSiteIcon(R.drawable.ic_dev_printer_direct);
	}

	private void populateLocation() {
		subSection = (LinearLayout) findViewById(R.id.location);
		if (printer.getStreetAddress1() != null) {
			findViewById(R.id.location_title).setVisibility(View.VISIBLE);
			setDetail(subSection, getString(R.string.SDE_ADDRESS),
					printer.getStreetAddress1(), true);
		}
	}

	private void populateInfo() {
		subSection = (LinearLayout) findViewById(R.id.info);
		setDetail(subSection, getString(R.string.SDE_MODEL),
				printer.getModelName(), true);
		setDetail(subSection, getString(R.string.SDE_MANUFACTURER),
				printer.getManufacturer(), true);
		// The serial number is the last info row, so it is added without a divider.
		setDetail(subSection, getString(R.string.SDE_SERIAL_NUMBER),
				printer.getSerialNumber(), false);
	}

	private void populateCapabilities() {
		TextView capabilityColor = (TextView) findViewById(R.id.capability_color);
		// The get*String methods return string resource ids, which getString resolves to text.
		capabilityColor.setText(getString(printer.getColorString()));

		capabilityColor.setCompoundDrawablesWithIntrinsicBounds(
				getResourceIcon(R.id.capability_color, printer.isColor()), 0, 0, 0);

		TextView capabilityDuplex = (TextView) findViewById(R.id.capability_duplex);
		capabilityDuplex.setText(getString(printer.getDuplexString()));

		capabilityDuplex
				.setCompoundDrawablesWithIntrinsicBounds(
						getResourceIcon(R.id.capability_duplex, printer.isDuplexSupport()),
						0, 0, 0);

		TextView capabilityStaple = (TextView) findViewById(R.id.capability_staple);
		capabilityStaple.setText(getString(printer.getStapleString()));

		capabilityStaple
				.setCompoundDrawablesWithIntrinsicBounds(
						getResourceIcon(R.id.capability_staple, printer.isStapleSupport()),
						0, 0, 0);

		TextView securePrint = (TextView) findViewById(R.id.capability_secure);
		securePrint.setText(getString(printer.getSecurePrintString()));

		// Secure print and accounting always get fixed icons, whatever the printer supports.
		securePrint.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_secure_print, 0, 0, 0);

		TextView accounting = (TextView) findViewById(R.id.capability_account);
		accounting.setText(getString(printer.getAccountingString()));

		accounting.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_capb_acct, 0, 0, 0);
	}

	/**
	 * Chooses an icon from the view id and the flag; for example (capability_duplex, false) yields
	 * ic_capb_duplex_no. Any view id other than color, duplex or staple falls back to
	 * ic_capb_missing.
	 */
	private int getResourceIcon(int capabilityID, boolean capabilityValue) {
		int id = R.drawable.ic_capb_missing;

		switch (capabilityID) {

		case R.id.capability_color:
			if (capabilityValue) {
				id = R.drawable.ic_capb_color;
			} else {
				id = R.drawable.ic_capb_bw;
			}
			break;

		case R.id.capability_duplex:
			if (capabilityValue) {
				id = R.drawable.ic_capb_duplex;
			} else {
				id = R.drawable.ic_capb_duplex_no;
			}
			break;

		case R.id.capability_staple:
			if (capabilityValue) {
				id = R.drawable.ic_capb_staple;
			} else {
				id = R.drawable.ic_capb_staple_no;
			}
			break;
		}
		return id;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////

	private void setDetail(LinearLayout currentSection, String type,
			String value, boolean divider) {

		// Duplicates are matched by title across all sections. Once a title is added, a later
		// reply with a different value for it does not change the row.
		boolean alreadyAdded= addedDetails.contains(type);

		// Null or blank values are skipped without being recorded, so a later non-blank value for
		// the same title can still be added.
		if ( (value!=null) && !value.trim().isEmpty() && !alreadyAdded) {

			addedDetails.add(type);
			_titleDetail = new TitleDetail(this);

			_titleDetail.setTitle(type);
			_titleDetail.setDetail(value);
			if (divider) {
				_titleDetail.setDividerVisible(0);
			} else {
				_titleDetail.setDividerVisible(4);
			}
			currentSection.addView(_titleDetail);
		}
	}

	private String getIpaddress(Bundle bdl) {
		return bdl.getString("deviceid");
	}


	// direct forwarders to the parent lifecycle methods
	// /////////////////////////////////////////////////////////////////////

	private void performActivityResult(int RequestCode, int ResultCode,
			Intent data) {
		super.onActivityResult(RequestCode, ResultCode, data);
	}

	private void performDestroy() {
		super.onDestroy();
	}

	private void performNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void performPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void performPostResume() {
		super.onPostResume();
	}

	private void performRestart() {
		super.onRestart();
	}

	private void performRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void performSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void performStart() {
		super.onStart();
	}

	private void performStop() {
		super.onStop();
	}

	private void performTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
	}

	private void performUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		// Without a valid key the result is neither handled nor passed to the superclass.
		if(LockSmithWrapper.hasValidKey) {
			LockSmithWrapper.updatePromptState(true);
			// For request 65281, result 1 finishes the activity, and results 2 to 4 show the MDM
			// prompt with the data string and then finish. Any other result for that request is
			// ignored, and all other requests go through revokeOutputGrant before the superclass.
			if (RequestCode == 65281) {

				if (ResultCode == 1) {
					finish();
				} else if (ResultCode == 2
						|| ResultCode == 3
						|| ResultCode == 4) {
					LockSmithWrapper.showMdmPrompt(
							LockSmithWrapper.appContext,
							data.getDataString(), ResultCode);
					finish();
				}
			} else {
				LockSmithWrapper.revokeOutputGrant(this,
						RequestCode, ResultCode, data);
				performActivityResult(RequestCode, ResultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle BdlSavedInstanceState) {
		// There are three outcomes. With no key, only super.onCreate(null) runs and the activity
		// finishes. If the scope is refused, creation is deferred with the bundle kept. If the
		// scope is entered, the real create runs, and the finally block always releases the scope,
		// even when create throws.
		if (LockSmithWrapper.ensureKeyOrBlock(this)) {
			if (LockSmithHelper.KeyManager.enterScope(this,true) == true) {
				try {
					createSuppressed = false;
					LockSmithWrapper.invokeApplicationOnCreate();
					// A bundle saved while resume was skipped is discarded, and creation starts
					// fresh.
					performCreate(savedWhilePaused ? null : BdlSavedInstanceState);
					LockSmithWrapper.applySecureFlag(this.getWindow());

				} finally {
					LockSmithHelper.KeyManager.exitScope();
				}
			} else {
				createSuppressed = true;
				savedState = BdlSavedInstanceState;
			}
		} else {
			super.onCreate(null);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (LockSmithWrapper.hasValidKey) {
			if (!createSuppressed) {
				performDestroy();
			} else {
				super.onDestroy();
			}
		} else {
			super.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(LockSmithWrapper.hasValidKey){
			// When the check passes, a deferred create and postCreate, then a deferred start, are
			// replayed before the intent is delivered. Otherwise the intent is kept in
			// pendingIntent for onResume.
			if (LockSmithHelper.KeyManager.checkActivity(this)) {
				try {
					pendingIntent = null;
					LockSmithWrapper.invokeApplicationOnCreate();
					if (createSuppressed) {
						createSuppressed = false;
						if (restoreWithPersistable) {
							LockSmithWrapper.callOnCreate(this, savedState,
									(PersistableBundle) savedPersistentState);
							LockSmithWrapper.callOnPostCreate(this, savedState,
									(PersistableBundle) savedPersistentState);
						} else {
							performCreate(savedState);
							performPostCreate(savedState);
						}
					}
					if (startSuppressed) {
						startSuppressed = false;
						performStart();
					}
					performNewIntent(intent);
				} finally {
					LockSmithHelper.KeyManager.exitScope();
				}
			} else {
				pendingIntent = intent;
				super.onNewIntent(intent);
			}
		}else{
			pendingIntent = intent;
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {

		// The scope is released in the finally block on every pause, whichever branch runs.
		LockSmithWrapper.updatePromptState(false);
		try {
			// A skipped resume never registered the handler, so the own pause work that removes it
			// is skipped as well.
			if (resumeSkipped) {
				super.onPause();
			} else {
				performPause();
			}
		} finally {
			LockSmithHelper.KeyManager.exitScope();
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (LockSmithWrapper.hasValidKey) {
			// This mirrors onCreate: while creation is deferred, only the superclass runs.
			if (createSuppressed) {
				super.onPostCreate(savedInstanceState);
			} else {
				performPostCreate(savedInstanceState);
			}
		} else {
			super.onPostCreate(null);
			this.finish();
		}
	}


	@Override
	protected void onPostResume() {
		if (resumeSkipped) {
			super.onPostResume();
		} else {
			performPostResume();
		}
	}


	@Override
	protected void onRestart() {
		if (LockSmithWrapper.hasValidKey) {
			if (LockSmithHelper.KeyManager.checkActivity(this)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				try {
					if (createSuppressed) {
						createSuppressed = false;
						if (restoreWithPersistable) {
							LockSmithWrapper.callOnCreate(this, savedState,
									(PersistableBundle) savedPersistentState);
							LockSmithWrapper.callOnPostCreate(this, savedState,
									(PersistableBundle) savedPersistentState);
						} else {
							performCreate(savedState);
							performPostCreate(savedState);
						}
					}
					// A deferred start is replayed and immediately matched by a stop, so the
					// activity is back in the stopped state before performRestart.
					if (startSuppressed) {
						startSuppressed = false;
						performStart();
						performStop();
					}
					performRestart();
				} finally {
					LockSmithHelper.KeyManager.exitScope();
				}
			} else {
				super.onRestart();
			}
		}else{
			super.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		performRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if (!this.isFinishing()) {
			LockSmithWrapper.updatePromptState(true);
		}
		PowerManager pdm = (PowerManager) this
				.getSystemService(Service.POWER_SERVICE);

		// The real resume needs four things: not finishing, screen on, a valid key and a passing
		// activity check. It then replays, in this order, a deferred create and postCreate, a
		// deferred start and any pending intent, before clearing resumeSkipped and resuming, which
		// registers the handler.
		if (!this.isFinishing() && pdm.isScreenOn()
				&& LockSmithWrapper.hasValidKey
				&& LockSmithHelper.KeyManager.checkActivity(this)) {

			LockSmithWrapper.invokeApplicationOnCreate();
			if (createSuppressed) {
				createSuppressed = false;
				if (restoreWithPersistable) {
					LockSmithWrapper.callOnCreate(this, savedState,
							(PersistableBundle) savedPersistentState);
					LockSmithWrapper.callOnPostCreate(this, savedState,
							(PersistableBundle) savedPersistentState);
				} else {
					performCreate(savedState);
					performPostCreate(savedState);
				}
			}
			if (startSuppressed) {
				startSuppressed = false;
				performStart();
			}
			if (pendingIntent != null) {
				performNewIntent(pendingIntent);
				pendingIntent = null;
			}
			resumeSkipped = false;
			LockSmithWrapper.applySecureFlag(this.getWindow());
			performResume();
		} else {

			// Only the screen-off case is logged; the other reasons for skipping are silent.
			if (!pdm.isScreenOn()) {
				Logger.d("LockSmithWrapper",
						"screen off .. skip on resume");
			}
			resumeSkipped = true;
			super.onResume();
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// While resume is skipped, the own save is skipped too. savedState is cleared so that a
		// deferred create replays with null.
		if (resumeSkipped) {
			savedWhilePaused = true;
			savedState = null;
			super.onSaveInstanceState(outState);
		} else {
			savedWhilePaused = false;
			performSaveInstanceState(outState);
		}
	}


	@Override
	protected void onStart() {

		// A passing check clears startSuppressed, replays any deferred create and then starts.
		// Otherwise startSuppressed is set and only the superclass runs.
		if (LockSmithWrapper.hasValidKey
				&& LockSmithHelper.KeyManager.enterScope(this, true)) {
			try {
				startSuppressed = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (createSuppressed) {
					createSuppressed = false;
					if (restoreWithPersistable) {
						LockSmithWrapper.callOnCreate(this, savedState,
								(PersistableBundle) savedPersistentState);
						LockSmithWrapper.callOnPostCreate(this, savedState,
								(PersistableBundle) savedPersistentState);
					} else {
						performCreate(savedState);
						performPostCreate(savedState);
					}
				}
				performStart();
			} finally {
				LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			startSuppressed = true;
			super.onStart();
		}

	}

	@Override
	protected void onStop() {

		LockSmithWrapper.updatePromptState(false);
		if (resumeSkipped) {
			super.onStop();
		} else {
			performStop();
		}
		// Logs are flushed after every stop, whichever branch ran.
		Logger.flushLogs();

	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// Without a valid key, the title change goes to the superclass and the activity finishes.
		if (LockSmithWrapper.hasValidKey) {
			if (createSuppressed) {
				super.onTitleChanged(title, color);
			} else {
				performTitleChanged(title, color);
			}
		} else {
			super.onTitleChanged(title, color);
			this.finish();
		}
	}

	@Override
	public void onUserInteraction() {
		// Each interaction is reported to the key manager before it is forwarded.
		LockSmithHelper.KeyManager.noteUserActivity();
		performUserInteraction();
	}



}
