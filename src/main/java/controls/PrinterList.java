/*
 * Lists the printers of one site and turns taps into callbacks. loadDevices asks a
 * FavoritesDeviceManager for the site's printers with this list as its callback; cached and
 * fetched results both replace the adapter's rows, and task start, finish and failure are passed
 * on to the rest interface when one is set. The database helper is handed to the manager at each
 * loadDevices call, so it should be set before that. A listener or launcher left unset makes the
 * matching tap do nothing.
 */
package controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cache.CacheDbHelper;

import com.valmelix.FPIntent;
import com.cymelia.mobileprint.ActivityLauncher;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.FavoriteChangeListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ResultCallback;
import com.cymelia.mobileprint.TaskCallback;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;

import java.util.List;

/**
 * The cloud printers of one site. A tap picks the printer; a long tap opens its details through
 * the activity launcher, so their result reaches the hosting screen.
 */
public class PrinterList extends ListView implements TaskCallback<List<Device>>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private CacheDbHelper dbHelper;
	private FavoriteChangeListener deviceSelectedListener;
	private ResultCallback restInterface;
	private ActivityLauncher activityLauncher;
	private final ArrayAdapter<Device> adapter;

	public PrinterList(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each row comes from ctrl_printer_item, reusing convertView when the list offers one, and
		// its three text views are filled from that position's device.
		adapter = new ArrayAdapter<Device>(context, R.layout.ctrl_printer_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.ctrl_printer_item, parent, false);
				ActivityUtils.fillDeviceTexts(getItem(position), (TextView) row.findViewById(R.id.printer_text_1),
						(TextView) row.findViewById(R.id.printer_text_2), (TextView) row.findViewById(R.id.printer_text_3));
				return row;
			}
		};
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	public void setDbHelper(CacheDbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void setOnDeviceSelected(FavoriteChangeListener listener) {
		deviceSelectedListener = listener;
	}

	public void setRestInterface(ResultCallback callback) {
		restInterface = callback;
	}

	public void setActivityLauncher(ActivityLauncher launcher) {
		activityLauncher = launcher;
	}

	/**
	 * A new manager is built per call; its results come back through onCachedPrintersRetrieved and
	 * onCallback below.
	 */
	public void loadDevices(String siteId) {
		new FavoritesDeviceManager(AppState.getInstance().getApp().getRestService(), dbHelper)
				.getPrintersAtSite(siteId, this);
	}

	/**
	 * Clearing first makes each result replace the rows rather than add to them; a null list
	 * leaves the list empty.
	 */
	private void showDevices(List<Device> devices) {
		adapter.clear();
		if (devices != null) {
			adapter.addAll(devices);
		}
	}

	@Override
	public void onCachedPrintersRetrieved(List<Device> devices) {
		showDevices(devices);
	}

	@Override
	public void onCallback(List<Device> devices) {
		showDevices(devices);
	}

	@Override
	public void onTaskStart() {
		if (restInterface != null) restInterface.onTaskStart();
	}

	@Override
	public void onTaskFinish() {
		if (restInterface != null) restInterface.onTaskFinish();
	}

	@Override
	public void onCallFailed(CallFailure failure) {
		if (restInterface != null) restInterface.onCallFailed(failure);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a listener a tap is silently ignored.
		if (deviceSelectedListener != null) {
			deviceSelectedListener.onDeviceSelected(adapter.getItem(position));
		}
	}

	/** The cloud printer details screen, named as IntentLauncher.openDeviceDetails starts it. */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long tap unhandled when no launcher is set.
		if (activityLauncher == null) {
			return false;
		}
		// The activity class is named by a string built from the app's own package name, so an
		// activity must exist under exactly that name in the package.
		Intent intent = new FPIntent().setClassName(getContext(), getContext().getPackageName() + ".PrinterDetailsActivity");
		// The tapped device travels as an extra, next to the select_device_mode flag set to true
		// for the details screen to read.
		intent.putExtra("device", adapter.getItem(position));
		intent.putExtra("select_device_mode", true);
		// Starting through the launcher rather than the context lets the details screen's result
		// reach the hosting screen.
		activityLauncher.launchActivity(intent);
		return true;
	}
}
