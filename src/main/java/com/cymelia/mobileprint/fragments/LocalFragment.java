/*
 * Lists printers found on the local network, keeps a favorite flag on each, and makes the chosen
 * one the user's default. When the activity was opened in select-device mode, it hands that device
 * back as the activity result. A refresh asks the discovery manager for an mDNS search, and when
 * sweeping is allowed it then asks for a network sweep. Discovery results come back as Messages to
 * PrinterMessageHandler, which is registered in onStart or onTabShown and removed in onStop or
 * onTabHidden. Favorites are written to LocalDeviceStore and copied into the adapter, so the
 * stored list and the shown list stay in step.
 */
package com.cymelia.mobileprint.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.DiscoveryService;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.DetailsListener;
import com.cymelia.mobileprint.DiscoveryLifecycleListener;
import com.cymelia.mobileprint.LocalPrinterDetailsActivity;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDeviceAdapter;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;

import controls.JobInfo4NoDefaultPrinterMode;
import controls.TabPagerAdapter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class LocalFragment extends BaseFragment implements DiscoveryLifecycleListener,
        AdapterView.OnItemClickListener, DetailsListener, DeviceListenerRegistry.DeviceListener,
        TabPagerAdapter.TabVisibilityListener {
	/**
	 * Static, so every instance shares it. This class only reads it, to decide whether an mDNS
	 * result is followed by a network sweep.
	 */
	public static boolean sweepAllowed;
	
    private LocalDeviceAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private DiscoveryManager discoveryManager;
    /**
     * Set to true when the delayed mDNS request is sent, and set back to false once the follow-up
     * sweep starts. If sweeping is not allowed it stays true. It is also passed to
     * adapter.updateDevices with each result list.
     */
    private boolean mdnsPending;
    /**
     * When true, tapping or adding a device finishes the activity and returns that device instead
     * of only marking it.
     */
    private boolean selectDeviceMode;
    private PrinterMessageHandler callbackHandler;
    private EditText ipAddressField;
    /**
     * True only between queryPrinterInfo and the first 2003, 2004 or 2006 message. It lets the
     * handler ignore single-printer replies that this fragment did not ask for.
     */
    private boolean awaitingSingleDevice = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    

    	setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.local_fragment, container, false);


        selectDeviceMode = getActivity().getIntent().getBooleanExtra("select_device_mode", false);
        // The fragment is kept across configuration changes, so these fields, including the
        // registered handler, live through a rotation.
        setRetainInstance(true);
        
        ListView printerList = view.findViewById(R.id.printer);
        adapter = new LocalDeviceAdapter(getActivity());
        adapter.setFavoriteListener(this);
        adapter.setDetailsListener(this);
        adapter.setHideCapabilities(true);
        printerList.setAdapter(adapter);

        TextView emptyView = view.findViewById(R.id.emptyListTxtV);
        emptyView.setText(R.string.SDE_NO_LOCAL_PRINTERS);
        printerList.setEmptyView(emptyView);
        printerList.setOnItemClickListener(this);

        swipeRefresh = view.findViewById(R.id.swipe_local_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // set on refresh listening also
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPrinters();
            }
        });

        // Starts the first search as soon as the view exists, without waiting for a swipe.
        refreshPrinters();

        printerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Pull-to-refresh works only while the first row is visible. Otherwise a downward
            	// drag that scrolls the list back up would also start a new search.
            	if(firstVisibleItem ==0)
            	{
            		swipeRefresh.setEnabled(true);
            	}
            	else
            	{
            		swipeRefresh.setEnabled(false);
            	}
            }
        });
        

        ipAddressField = (EditText) view.findViewById(R.id.ipadd);
        adapter.attachSearchField(ipAddressField);
        JobInfo4NoDefaultPrinterMode jobInfo=(JobInfo4NoDefaultPrinterMode)view.findViewById(R.id.localjob_infoCell);
        // The job-info cell is shown only when the user has no default printer and the screen was
        // opened to pick one.
        if(AppState.getInstance().getUser().getDefaultPrinterId()==null && selectDeviceMode)
   	 		jobInfo.showJobInfo(getActivity());
        else
        	jobInfo.setVisibility(View.GONE);
        
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // The handler is created here, before onStart registers it with the discovery manager.
        // Because it is built on the main thread, its messages are handled there too.
        callbackHandler = new PrinterMessageHandler();
        // Paired with removeListener in onDestroy, not in onDestroyView.
        DeviceListenerRegistry.getInstance().addListener(this);
        return view;
    }
    
    
   
    @Override
 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
     super.onCreateOptionsMenu(menu,inflater);
         inflater.inflate(R.menu.local_menu, menu);
 }
    
    @Override
 public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Only the add-printer item is handled. Any other id falls through and returns false.
    switch(menuItem.getItemId())
    {
    case R.id.add_local_printer: {
          showAddPrinterDialog();
        break;
        }
    }
     return false;
 }
    
    @Override
	public void onResume() {

    	super.onResume();
	}
	@Override
	public void onPause() {

		super.onPause();
	}
	
	private void hideKeyboard(View v)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) LockSmithWrapper.getSystemServiceCompat(getActivity(), Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}
    
    /**
     * The Add button validates its own text field and closes the dialog in every case, including
     * invalid input, where an error dialog replaces it.
     */
    private void showAddPrinterDialog()
    {
    	AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    	final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_localprinter, null);
    		Button addButton = (Button) dialogView.findViewById(R.id.add_printer_add_button);
    		Button cancelButton = (Button) dialogView.findViewById(R.id.add_printer_cancel_button);
    		addButton.setVisibility(View.VISIBLE);
    		cancelButton.setVisibility(View.VISIBLE);
    		addButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				EditText addressField = ((EditText) dialogView.findViewById(R.id.searchIPAddress));
    				String addr = addressField.getText().toString();
    				hideKeyboard(addressField);
    				// An IP literal is queried at once. A host name must first be resolved, and
    				// that runs in an AsyncTask because name lookup does network I/O, which
    				// Android does not allow on the main thread.
    				if (ActivityUtils.isIpAddress(addr)) {
    					queryPrinterInfo(addr);
    				} else if (ActivityUtils.isHostName(addr)) {
    					new AddressLookupTask().execute(addr);
    				} else {
    					showError(
    							getString(R.string.SDE_PLEASE_ENTER_VALID9));
    				}
    				dialog.dismiss();
    			}
    		});
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    				dialog.dismiss();
    			}
    		});
    		dialog.setView(dialogView);
    		dialog.show();
    }

    /**
     * The answer comes back through PrinterMessageHandler as 2003, 2004 or 2006. The flag set here
     * is what makes the handler act on it, and the spinner stays on until then.
     */
    private void queryPrinterInfo(String address) {
        DiscoveryManager discoveryManager = ActivityUtils.getDiscoveryManager(getActivity());
        discoveryManager.getPrinterInfo(address);
        swipeRefresh.setRefreshing(true);
        awaitingSingleDevice = true;
    }

    /**
     * The request is posted 500 ms later on a Handler tied to the calling thread. Two calls within
     * that delay send two mDNS requests.
     */
    public void refreshPrinters() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mdnsPending = true;
                swipeRefresh.setRefreshing(true);
                ActivityUtils.getDiscoveryManager(getActivity()).getPrinters(DiscoveryManager.DiscoveryMethod.mDNS);
            }
        }, 500);
    }

    /**
     * Builds one LocalDevice per info, in the same order. An empty list gives an empty list.
     */
    private List<LocalDevice> toLocalDevices(List<XeroxPrinterInfo> printerInfos) {
        List<LocalDevice> localDevices = new ArrayList<LocalDevice>();
        for (XeroxPrinterInfo printerInfo : printerInfos) {
            localDevices.add(new LocalDevice(printerInfo));
        }
        return localDevices;
    }

    /**
     * If the adapter already holds an equal device, its listed instance is reused. That way the
     * default and favorite changes land on the object shown in the list, not on a duplicate.
     */
    private void addDiscoveredPrinter(XeroxPrinterInfo src) {
        LocalDevice candidate = new LocalDevice(src);
        if (adapter.containsDevice(candidate)) {
            candidate = adapter.getLocalDevice(candidate);
        } else {
            adapter.addDevice(candidate);
        }

        AppState.getInstance().getUser().setDefault(candidate);
        markFavorite(candidate);

        if (selectDeviceMode) {
            returnSelectedDevice(candidate);
        } else {
            AppServices.showFormattedMessage(getActivity(), R.string.SDE_DEVICEPCTADDED_FAVORITE_LIST, new String[]{candidate.getName()});
        }
    }
    /**
     * Favorite flags are restored by checking each found device against the cached favorites with
     * contains(), which relies on LocalDevice equality. A null cache leaves every flag as it is.
     */
    private void onPrintersFound(List<XeroxPrinterInfo> printerInfos) {
        List<LocalDevice> localDevices = toLocalDevices(printerInfos);
        List<LocalDevice> favorites = new LocalDeviceStore(getCacheDbHelper())
                .loadCachedDevices();
        if (favorites != null) {
            for (LocalDevice device : localDevices) {
                if (favorites.contains(device)) {
                    device.setIsFavorite(true);
                }
            }
        }
        adapter.updateDevices(localDevices, mdnsPending);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row both saves the device as a favorite and makes it the default. In
        // select-device mode it also finishes the activity.
        LocalDevice device = (LocalDevice) parent.getAdapter().getItem(position);
        if (device != null) {
            markFavorite(device);

            AppState.getInstance().getUser().setDefault(device);
            if (selectDeviceMode) {
                returnSelectedDevice(device);
            }
        }
    }

    /**
     * The type is returned as its ordinal, so reordering DeviceType changes the value the caller
     * reads.
     */
    public void returnSelectedDevice(DisplayableDevice device) {

        // The caller gets the device id, the type ordinal and a true select_device_mode flag, and
        // then this activity is finished.
        Intent intent = new FPIntent();
        intent.putExtra("selected_device_id", device.getDeviceId());
        intent.putExtra("_printer_type", device.getType().ordinal());
        intent.putExtra("select_device_mode", true);

        FPIntent.setResult(getActivity(), Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onTabShown and onTabHidden use the field set here, so they depend on onStart having run
        // first.
        discoveryManager = ActivityUtils.getDiscoveryManager(getActivity());
        discoveryManager.AddCallbackHandler(callbackHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the handler here stops discovery results from reaching a stopped fragment.
        discoveryManager.RemoveCallbackHandler(callbackHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        DeviceListenerRegistry.getInstance().removeListener(this);
    }

	@Override
	public void onTabShown() {
		discoveryManager.AddCallbackHandler(callbackHandler);
	}

	@Override
	public void onTabHidden() {
		discoveryManager.RemoveCallbackHandler(callbackHandler);
	}

    /**
     * These four callbacks do nothing. Local favorites change through onAddFavorite and
     * onRemoveFavorite instead.
     */
    @Override
    public void addFavorite(Device updatedDevice) {

    }

    @Override
    public void removeFavorite(Device removedDevice) {

    }

    @Override
    public void removeFavoriteSite(DisplayableDevice deviceToDelete) {

    }

    @Override
    public void addFavoriteSite(DisplayableDevice updatedDevice) {

    }

    @Override
    public void onRemoveFavorite(LocalDevice updatedDevice) {

        // The device is deleted from the cache and unflagged in the adapter. The user's default
        // printer is left unchanged.
        LocalDeviceStore store = new LocalDeviceStore(getCacheDbHelper());
        store.removeCachedDevice(updatedDevice);
        adapter.setFavorite(updatedDevice, false);

        AppServices.showFormattedMessage(getActivity(), R.string.SDE_DEVICEPCTREMOVED_FROM_FAVORITE, new String[]{updatedDevice.getName()});
    }

    @Override
    public void onAddFavorite(LocalDevice updatedDevice) {

        markFavorite(updatedDevice);

        AppServices.showFormattedMessage(getActivity(), R.string.SDE_DEVICEPCTADDED_FAVORITE_LIST, new String[]{updatedDevice.getName()});
    }

    /**
     * The flag is set on the object before it is stored, so the cached record is saved as a
     * favorite.
     */
    private void markFavorite(LocalDevice updatedDevice)
    {
        LocalDeviceStore store = new LocalDeviceStore(getCacheDbHelper());
    	updatedDevice.setIsFavorite(true);
        store.storeCachedDevice(updatedDevice);
        adapter.setFavorite(updatedDevice, true);
    }
    private class PrinterMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 2003: {
                    // Answer to a printer info request for an address entered by the user
                	if (awaitingSingleDevice) {
                    awaitingSingleDevice = false;
                    // The printer is accepted only if it passes isXeroxPrinter and supportsPdf. An
                    // accepted printer is added to the service's searched list and reported as an
                    // IPAddress discovery success. A rejected one is reported as failure code
                    // 2007, the same code this handler treats below as an unsupported device.
                    XeroxPrinterInfo pInfo=(XeroxPrinterInfo) FPIntent.getExtra(bundle, "printer_capability");
                    DiscoveryService dService = (DiscoveryService) DiscoveryService.GetServiceContext();
                    if(isXeroxPrinter(pInfo)&& supportsPdf(pInfo))
    	   	        {
                                            dService.addSearchedPrinter(pInfo, pInfo.PrinterAddress);
                                            dService.getSingleDeviceDiscovery().getDiscoveryListener().discoveryComplete(DiscoveryManager.DiscoveryMethod.IPAddress, pInfo.PrinterAddress);
    	   	        }
	                else
	                {
                                        dService.getSingleDeviceDiscovery().getDiscoveryListener().discoveryFailed(2007, pInfo.PrinterAddress);
	                }
                	}
                }
                break;
                case 2004: {
                  	// Ignored unless a single-printer query is pending. showError also stops the
                  	// spinner.
                  	Logger.d("LocalFragment", "printer info failed");
                    if (awaitingSingleDevice) {
                        awaitingSingleDevice = false;
                          showError( getString(R.string.SDE_CANNOT_FIND_PRINTER));
                        swipeRefresh.setRefreshing(false);
                    }
                }
                break;
              case 2000: {
                // A missing list leaves the adapter unchanged. Example: after a refresh,
                // mdnsPending is true, so the first 2000 with sweepAllowed starts a sweep and
                // clears the flag. The sweep's own 2000 then only updates the list.
                if (bundle.getParcelableArrayList("printer_list") != null)
                    onPrintersFound(bundle.getParcelableArrayList("printer_list"));
                // After the mDNS pass, follow up with a network sweep when allowed
                if (mdnsPending && sweepAllowed) {
                    mdnsPending = false;
                    swipeRefresh.setRefreshing(true);
                    ActivityUtils.getDiscoveryManager(getActivity()).getPrinters(DiscoveryManager.DiscoveryMethod.NetworkSweep);
                }
                swipeRefresh.setRefreshing(false);
            }
            break;
            case 2001: {
                 // A general discovery failure always stops the spinner, whether or not a single
                 // query was pending.
                 AppServices.showMessage(getActivity(), getResources().getString(R.string.SDE_DISCOVERY_FAILED));
                swipeRefresh.setRefreshing(false);
            }
            break;
            case 2005: {
                // Only the first entry is added. A null or empty list just stops the spinner.
                if (bundle.getParcelableArrayList("printer_list") != null&&bundle.getParcelableArrayList("printer_list").size()>0)
                    addDiscoveredPrinter((XeroxPrinterInfo) bundle.getParcelableArrayList("printer_list").get(0));
                swipeRefresh.setRefreshing(false);
            }
            break;
            case 2006: {
                Logger.d("LocalFragment", "find a printer failed");
                if (awaitingSingleDevice) {
                    awaitingSingleDevice = false;
                      showError( getString(R.string.SDE_CANNOT_FIND_PRINTER));
                    swipeRefresh.setRefreshing(false);
                }
            }
            break;
            case 2007:{
                // The unsupported-device dialog appears only when the message carries a non-empty
                // device id.
                if(!TextUtils.isEmpty(bundle.getString("deviceid")))
                    AppServices.showMessageDialog(getActivity(), getResources().getString(R.string.SDE_UN_SUPPORTED_DEVICE));
                swipeRefresh.setRefreshing(false);
            }
            break;
        }
        }
    }

    /**
     * Returns true if the device-id text contains the first marker, ignoring case. Otherwise it
     * needs the make-and-model text to contain that marker but not the second one. Example: a null
     * DeviceIdInfo with a make-and-model holding both markers returns false.
     */
    private boolean isXeroxPrinter(XeroxPrinterInfo pInfo) {
        return ((pInfo.DeviceIdInfo != null && pInfo.DeviceIdInfo.toLowerCase().contains("xerox")) ||
                (pInfo.DeviceMakeAndModel != null && pInfo.DeviceMakeAndModel.toLowerCase().contains("xerox")
                        && !pInfo.DeviceMakeAndModel.toLowerCase().contains("fuji")));
    }
    
    private boolean supportsPdf(XeroxPrinterInfo pInfo) {
    	// Checks for the PDF MIME type in the supported output formats. A null list counts as no
    	// support.
    	List<String> supportedTypes = pInfo.DeviceCapabilities.DeviceOutputDocumentFormatSupported;
        return (supportedTypes != null && supportedTypes.contains("application/pdf"));
    }

    private class AddressLookupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. onPostExecute then gets the result back on the main thread.
            return lookupAddress(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onAddressResolved(s);
        }

        protected String lookupAddress(String ... params) {
        	// Only params[0] is resolved. Any exception, such as an unknown host, is logged and
        	// gives null.
        	Logger.i("DEBUG", "Looking for address of " + params[0]);
            String result = null;
            try {
            	InetAddress inetAddress = InetAddress.getByName(params[0]);
                result = inetAddress.getHostAddress();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            return result;
        }

        protected void onAddressResolved(String resolvedAddress) {
            // A null result means the name could not be resolved, so the user sees a communication
            // error and no query is sent.
            if (resolvedAddress != null) {
                queryPrinterInfo(resolvedAddress);
            } else {
                showError(getString(R.string.SDE_COMMUNICATION_ERROR));
            }
        }
    }
    public void showError(String msg){
        // The spinner is stopped first, so every error path that ends here also clears the refresh
        // indicator.
        swipeRefresh.setRefreshing(false);
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.error_message_layout, null);
        AlertDialog errorDialog;
        errorDialog = new AlertDialog.Builder(getActivity()).create();
        Button cancelButton = (Button) dialogView.findViewById(R.id.error_message_button);
        cancelButton.setVisibility(View.VISIBLE);
        errorDialog.setTitle(R.string.SDE_ERROR);
        errorDialog.setMessage(msg);
        final AlertDialog dialog = errorDialog;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }

    @Override
    public void showDeviceDetails(DisplayableDevice device) {

        // The device is cast to LocalDevice, so this list's details callback expects only local
        // devices. The current mode is passed along, and the screen is started for a result with
        // request code 114.
        Intent startPrinterDetails = new FPIntent(getActivity(), LocalPrinterDetailsActivity.class);
        startPrinterDetails.putExtra("localdevice", (LocalDevice) device);
        startPrinterDetails.putExtra("select_device_mode", selectDeviceMode);
        LockSmithWrapper.startActivityForResultCompat(getActivity(), startPrinterDetails, 114);
    }
    
    // Updates the favorite flag of a listed local device
    @Override
    public void onDeviceChanged(DisplayableDevice.DeviceType deviceType, String deviceId, boolean isFavorite)
    {
        // Events for other device types are ignored, since this list holds only local devices.
        if(deviceType == DisplayableDevice.DeviceType.Local) {
            adapter.setFavoriteById(deviceId, isFavorite);
        }
    }
}
