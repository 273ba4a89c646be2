/*
 * Shows a cloud printer from the serialized "device" extra. The site cell holds its name, site and
 * model. Model, manufacturer and serial rows appear only when they are not blank, followed by the
 * capability texts. The menu toggles the favourite state through FavoritesDeviceManager, which is
 * given this activity as its PrinterEventListener. Those callbacks update the device, notify
 * DeviceListenerRegistry and redraw the menu icon. In select mode, the select row returns the
 * device id and type as the activity result.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import controls.SiteCell;
import controls.TitleDetail;

/**
 * A cloud printer's details (the twin of LocalPrinterDetailsActivity): extra "device". The menu
 * adds it to or removes it from the favourites; with "select_device_mode" the select row returns
 * it as "selected_device_id" and "_printer_type".
 */
public class PrinterDetailsActivity extends BasicActivity implements PrinterEventListener, View.OnClickListener {

	public static String TAG = FPReflect.getSimpleName(PrinterDetailsActivity.class);

	private Device printer;

	@Override
	protected int getChildLayout() {
		return R.layout.printer_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the key check fails, the saved state is dropped before super.onCreate, and the
		// activity finishes without building any content.
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			finish();
			return;
		}
		try {
			// The finally block pairs exitScope with enterScope, so the scope is left even when
			// enterScope returns false or the content setup throws.
			if (KeyManager.enterScope(this, true)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				getActionBar().setTitle(R.string.SDE_PRINTER_DETAILS);
				// The extra must be a Device. initContent, the menu methods and onClick all
				// dereference this field without a null check.
				printer = (Device) getIntent().getSerializableExtra("device");
				initContent();
			} else {
				finish();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	private void initContent() {
		SiteCell siteCell = (SiteCell) findViewById(R.id.printer_cell);
		siteCell.setDistanceToSiteVisibility(View.GONE);
		siteCell.setSiteName(printer.getDeviceName());
		siteCell.setSiteAddress(printer.getSiteName());
		siteCell.setSiteTown(printer.getModelName());
		findViewById(R.id.printerStatusUI1).setVisibility(View.GONE);
		TextView select = (TextView) findViewById(R.id.addorremove_cell);
		// Outside select mode, the row and its divider are hidden and no click listener is set, so
		// onClick can only be reached in select mode.
		if (getIntent().getBooleanExtra("select_device_mode", false)) {
			select.setText(R.string.SDE_SELECT);
			select.setOnClickListener(this);
		} else {
			select.setVisibility(View.GONE);
			findViewById(R.id.addorremove_cell_devider).setVisibility(View.GONE);
		}
		findViewById(R.id.location_title).setVisibility(View.GONE);
		LinearLayout info = (LinearLayout) findViewById(R.id.info);
		addDetail(info, R.string.SDE_MODEL, printer.getModelName());
		addDetail(info, R.string.SDE_MANUFACTURER, printer.getManufacturer());
		addDetail(info, R.string.SDE_SERIAL_NUMBER, printer.getSerialNumber());
		((TextView) findViewById(R.id.capability_color)).setText(printer.getColorString());
		((TextView) findViewById(R.id.capability_duplex)).setText(printer.getDuplexString());
		((TextView) findViewById(R.id.capability_staple)).setText(printer.getStapleString());
		((TextView) findViewById(R.id.capability_secure)).setText(printer.getSecurePrintString());
		((TextView) findViewById(R.id.capability_account)).setText(printer.getAccountingString());
	}

	/**
	 * Adds a title and detail row only for a value that is non-null and not blank after trimming;
	 * a serial number of "  " yields no row.
	 */
	private void addDetail(LinearLayout section, int title, String value) {
		if (value != null && !value.trim().isEmpty()) {
			TitleDetail detail = new TitleDetail(this);
			detail.setTitle(getString(title));
			detail.setDetail(value);
			section.addView(detail);
		}
	}

	/** Select: the printer goes back to the picker. */
	@Override
	public void onClick(View v) {
		Intent data = new FPIntent();
		data.putExtra("selected_device_id", printer.getDeviceId());
		// The type is sent as the enum ordinal, so the receiver must map it back with the same
		// DeviceType order.
		data.putExtra("_printer_type", DisplayableDevice.DeviceType.Device.ordinal());
		FPIntent.setResult(this, RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.printer_details_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon follows the current favourite state; changeFavorite calls invalidateOptionsMenu
		// so that this runs again after each toggle.
		menu.findItem(R.id.favorite).setIcon(
				printer.isFavorite() ? R.drawable.ic_menu_fav_no : R.drawable.ic_bar_favorite_printers_sel);
		menu.findItem(R.id.favorite).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.favorite) {
			return super.onOptionsItemSelected(item);
		}
		// A new manager is built for each tap. The activity is passed as the listener for the add
		// and remove callbacks.
		FavoritesDeviceManager manager = new FavoritesDeviceManager(_appState.getRestService(), getDbHelper());
		if (printer.isFavorite()) {
			manager.removeFavorite(printer, this, true);
		} else {
			manager.addFavorite(printer, this);
		}
		return true;
	}

	@Override
	public void onFavoriteAdded(String name) {
		changeFavorite(true);
	}

	@Override
	public void onFavoriteRemoved(String name) {
		changeFavorite(false);
	}

	/**
	 * Keeps the local device, registered listeners and the menu icon in step with the new state;
	 * the name the callbacks receive is not used.
	 */
	private void changeFavorite(boolean favorite) {
		printer.setIsFavorite(favorite);
		DeviceListenerRegistry.getInstance().notifyListeners(DisplayableDevice.DeviceType.Device,
				printer.getDeviceId(), favorite);
		invalidateOptionsMenu();
	}

	@Override
	public void onTaskStart() {
		showPleaseWaitDialog();
	}

	@Override
	public void onTaskFinish() {
		hidePleaseWaitDialog();
	}

	@Override
	public void onCallFailed(CallFailure failure) {
		// Closes the wait dialog opened by onTaskStart before showing the failure text.
		hidePleaseWaitDialog();
		AppServices.showMessage(this, failure.toString());
	}
}
