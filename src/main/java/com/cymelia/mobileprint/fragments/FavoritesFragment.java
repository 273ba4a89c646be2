/*
 * Shows the user's favorite printers in three lists: cloud workplace printers, public print sites
 * and local printers cached on the device. Above them sit a banner for the default printer and a
 * status panel. On resume or when its tab is shown, reloadAll empties the three adapters and asks
 * the managers and the local cache for fresh data. Their callbacks feed setCloudDevices,
 * setPublicSites or setLocalDevices, and each of these re-picks the banner device and recomputes
 * which sections are visible. Tapping a row makes it the default and shows its status, and in
 * select-device mode it instead finishes the activity with the chosen id and type. A pending-task
 * counter drives the activity's progress indicator, and the destroyed flag makes late callbacks do
 * nothing after onDestroy.
 */
package com.cymelia.mobileprint.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.PrinterEventListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.SiteListingListener;
import com.cymelia.mobileprint.DetailsListener;
import com.cymelia.mobileprint.DiscoveryLifecycleListener;
import com.cymelia.mobileprint.FavoriteChangeListener;
import com.cymelia.mobileprint.ListViewUtils;
import com.cymelia.mobileprint.TaskCallback;
import com.cymelia.mobileprint.PrinterStatusListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.SiteMarkerListener;
import com.cymelia.mobileprint.SiteTaskListener;
import com.cymelia.mobileprint.SearchDevicesActivity;
import com.cymelia.mobileprint.SiteDetailsActivity;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.DeviceListenerRegistry;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.DeviceAdapter;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.devices.DisplayableDevice.DeviceType;
import com.cymelia.mobileprint.models.localdevices.LocalDeviceAdapter;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteInfo;
import com.cymelia.mobileprint.models.site.SiteListing;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.qrcode.QRCodeScanActivity;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.ListUtils;
import com.cymelia.mobileprint.utils.PermissionUtils;

import controls.JobInfo4NoDefaultPrinterMode;
import controls.PrinterBanner;
import controls.PrinterStatusUI;
import controls.SettingsCell;
import controls.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment implements SiteTaskListener, DiscoveryLifecycleListener,
        AdapterView.OnItemClickListener, TaskCallback,SiteMarkerListener, DetailsListener,
        TabPagerAdapter.TabVisibilityListener, PrinterEventListener, FavoriteChangeListener, SiteListingListener {

    /**
     * Log tag passed to Logger in the menu handler and in openDevice.
     */
    private static final String TAG = FPReflect.getSimpleName(FavoritesFragment.class);

    /**
     * Shows either the default printer or the no-printer state; setBannerBackground adds a border
     * only in the no-printer state.
     */
    private PrinterBanner printerBanner;

    /**
     * The three lists share this fragment as click listener, and onItemClick compares their view
     * ids to learn which adapter a clicked row belongs to.
     */
    private ListView privatePrinterListing;
    private ListView publicPrinterListing;
    private ListView localPrinterListing;

    /**
     * Row favorite and details actions in each adapter call back into this fragment through
     * removeFavorite, removeFavoriteSite, onRemoveFavorite and showDeviceDetails.
     */
    private DeviceAdapter privateAdapter;
    private DeviceAdapter publicAdapter;
    private LocalDeviceAdapter localAdapter;

    /**
     * Each section container is hidden while its list is empty, and noFavoritesView is shown only
     * when all three lists are empty.
     */
    private LinearLayout workplaceFavView, publicFavView, localFavView, noFavoritesView;

    /**
     * Reassigned by openDevice and refreshPublicSites, so onSiteDetailsRetrieved uses whichever
     * manager was created last.
     */
    private SiteManager siteManager;

    /**
     * Registered with discoveryManager while the fragment is resumed or its tab is shown, and
     * removed on pause or tab hide.
     */
    private DiscoveryHandler messageHandler;
    private DiscoveryManager discoveryManager;
    /**
     * Last non-null list read from the local cache; DiscoveryHandler matches capability replies
     * against it by comparing device id with printer address.
     */
    private List<LocalDevice> localDevices;

    /**
     * Its tag text holds the id of the device whose status is currently wanted, and every status
     * callback compares against it before writing.
     */
    private PrinterStatusUI statusView;
    /**
     * At most one local status handler is kept; showDeviceStatus replaces it and onDestroy
     * unregisters it.
     */
    private LocalStatusHandler statusHandler;
    /**
     * Read from the launching intent in onCreate, which runs before onCreateView, so the view
     * setup below can already rely on it.
     */
    private boolean selectDeviceMode;

    /**
     * Set in onDestroy; the data callbacks check it so results arriving after teardown don't touch
     * views or start new calls.
     */
    private volatile boolean destroyed;
    /**
     * Number of tasks started but not yet finished; the progress indicator is shown when it leaves
     * zero and hidden when it returns to zero.
     */
    private volatile int pendingTasks;
    /**
     * Limits the automatic switch to another pager page to once; cleared in onCreateView and
     * onResume.
     */
    private boolean searchPrompted;
    
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.select_device_fragment, container, false);
        SettingsCell publicPrinterTitle = (SettingsCell) view.findViewById(R.id.fav_public_printer_list_title);
        SettingsCell privatePrinterTitle = (SettingsCell) view.findViewById(R.id.fav_printer_list_title);

        Activity activity = getActivity();

        // All three adapters hide the favorite icon, since every row shown here is already a
        // favorite.
        privateAdapter = new DeviceAdapter(activity);
        privateAdapter.setFavoriteActionListener(this);
        privateAdapter.setDeviceDetailsListener(this);
        privateAdapter.setHideFavoriteIcon(true);
        privatePrinterListing = (ListView) view.findViewById(R.id.fav_printers_list);
        privatePrinterListing.setAdapter(privateAdapter);

        publicAdapter = new DeviceAdapter(activity);
        publicAdapter.setFavoriteActionListener(this);
        publicAdapter.setDeviceDetailsListener(this);
        publicAdapter.setHideFavoriteIcon(true);
        publicPrinterListing = (ListView) view.findViewById(R.id.fav_public_printers_list);
        publicPrinterListing.setAdapter(publicAdapter);
        
        localAdapter = new LocalDeviceAdapter(activity);
        localAdapter.setFavoriteListener(this);
        localAdapter.setDetailsListener(this);
        localAdapter.setHideFavoriteIcon(true);
        localPrinterListing = (ListView) view.findViewById(R.id.fav_local_printers_list);
        localPrinterListing.setAdapter(localAdapter);

        workplaceFavView = (LinearLayout) view.findViewById(R.id.workplaceFavView);
        publicFavView = (LinearLayout) view.findViewById(R.id.publicFavView);
        localFavView = (LinearLayout) view.findViewById(R.id.localFavView);
        noFavoritesView = (LinearLayout) view.findViewById(R.id.noFavoritesMessageView);

        privatePrinterListing.setFocusable(false);
        publicPrinterListing.setFocusable(false);
        localPrinterListing.setFocusable(false);

        // Lets the empty-favorites prompt in onTaskFinish fire once for this view.
        searchPrompted = false;
        
        CloudPrintUser user = AppState.getInstance().getUser();

        // Sections the user isn't entitled to are hidden here, and refreshCloudDevices and
        // refreshPublicSites skip loading them for the same flags, so their lists stay empty.
        if (!user.isPublicPrintEnabled()) {
            publicPrinterListing.setVisibility(View.GONE);
            publicPrinterTitle.setVisibility(View.GONE);
        }
        if (!user.isCloudUser()) {
            privatePrinterListing.setVisibility(View.GONE);
            privatePrinterTitle.setVisibility(View.GONE);
        }

        statusView = (PrinterStatusUI) view.findViewById(R.id.printerStatusUI1);

        privatePrinterListing.setOnItemClickListener(this);
        localPrinterListing.setOnItemClickListener(this);
        publicPrinterListing.setOnItemClickListener(this);
        
        // Created here but only registered with discovery in onResume and onTabShown.
        messageHandler = new DiscoveryHandler();
        discoveryManager = ActivityUtils.getDiscoveryManager(activity);
        // bindBanner starts the banner in the no-printer state until a loaded list supplies the
        // default device.
        bindBanner(view);

        JobInfo4NoDefaultPrinterMode jobInfo4NoDefaultPrinterMode = (JobInfo4NoDefaultPrinterMode) view
                .findViewById(R.id.job_infoCell);

        // When a device must be chosen and no default exists, the job info cell replaces the
        // current-printer title and banner; otherwise the job info cell is hidden.
        if (AppState.getInstance().getUser().getDefaultPrinterId() == null && selectDeviceMode) {
            jobInfo4NoDefaultPrinterMode.showJobInfo(activity);
            view.findViewById(R.id.current_printer_title).setVisibility(View.GONE);
            view.findViewById(R.id.printer_banner).setVisibility(View.GONE);
        } else {
            jobInfo4NoDefaultPrinterMode.setVisibility(View.GONE);
        }

        return view;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Decides whether a row tap only sets the default or also returns the device to the
        // caller.
        selectDeviceMode = getActivity().getIntent().getBooleanExtra("select_device_mode", false);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.add_printer_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.qr_code: {
                Logger.i(TAG, " QR Scan Devices");

                // Request code 0 is the one handled in onRequestPermissionsResult, which starts
                // the scanner once camera access is granted.
                if (PermissionUtils.isPermissionMissing((Context) getActivity(), android.Manifest.permission.CAMERA)) {
                    PermissionUtils.requestPermission(this, android.Manifest.permission.CAMERA, 0);
                } else {
                    launchQrScanner();
                }

                break;
            }
            default:
                Logger.i(TAG, "Not handled MenuItem=" + item.getTitle());
                break;
        }
        // Every branch falls through to the superclass, so its return value is what the menu
        // system sees.
        return super.onOptionsItemSelected(item);
    }

    public void launchQrScanner() {
        try {
            Intent intent = new FPIntent(getActivity(), QRCodeScanActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request code 110 brings the scan result back to onActivityResult.
            FPIntent.startActivityForResult(this, intent, 110);
        } catch (Exception e) {
            AppServices.showMessage(getActivity(), R.string.SDE_NO_BARCODE_APP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints){

        Activity activity = getActivity();
        // Holds the flag that records an earlier permanent camera denial across launches.
        SharedPreferences pref = AppStorage.getSharedPreferences(activity, getString(R.string.permission_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        switch (i) {

            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
                    launchQrScanner();
                } else if (PermissionUtils.isPermanentlyDenied(getActivity(), android.Manifest.permission.CAMERA)) {

                    // The first permanent denial only stores the flag; a later one, with the flag
                    // already true, shows the dialog that sends the user to system settings.
                    if(pref.getBoolean(getString(R.string.camera_nsa), false)){

                        PermissionUtils.createSettingsDialog(activity, getString(R.string.SDE_ALLOW_PERMISSION),
                                getString(R.string.SDE_PRINT_PORTAL_NEEDS, "camera")).show();

                    } else {

                        editor.putBoolean(getString(R.string.camera_nsa), true);
                        // commit writes synchronously, so the flag is stored before the next
                        // permission request can read it.
                        editor.commit();
                    }
                }

                break;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set after super so any callback still arriving from a manager sees the fragment as gone.
        destroyed = true;
        if (statusHandler != null) {
            // Uses the application's discovery manager, the same one showDeviceStatus registered
            // the handler with.
            AppState.getInstance().getApp().getDiscoveryManager().RemoveCallbackHandler(statusHandler);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 110:
                if (resultCode == Activity.RESULT_OK) {

                    // The scanned device is read from AppState, not from the result intent, which
                    // this branch never reads.
                    DisplayableDevice device = AppState.getInstance().getDevice();

                    // The scanned device's type picks how it becomes a favorite: public sites go
                    // to SiteManager, local printers to the local cache, all other types to
                    // FavoritesDeviceManager. Each branch then makes the device the default and,
                    // in select mode, finishes with RESULT_OK and no extras.
                    if (device.getType() == DeviceType.PublicPrintSite) {

                        SiteManager siteManager = SiteManager.create(AppState.getInstance().getApp());
                        siteManager.addSiteToFavorites(device.getSiteInfo().getId(), device.getSiteName(), this);

                        // A public site has no status query in showDeviceStatus, so any status
                        // left from an earlier device is hidden.
                        statusView.hideStatus();

                        CloudPrintUser user = AppState.getInstance().getUser();
                        user.setDefault(device);

                        if (selectDeviceMode) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else if ( device.getType() == DeviceType.Local ) { // Local printer
                        // Storing the device marked as favorite in the local cache is what makes
                        // loadLocalPrinters list it on the next reload.
                        LocalDeviceStore cache = new LocalDeviceStore(AppState.getInstance().getCacheHelper());
                        LocalDevice localdevice = (LocalDevice)device;
                        localdevice.setIsFavorite(true);
                        cache.storeCachedDevice(localdevice);
                        AppState.getInstance().getUser().setDefault(localdevice);

                        if (selectDeviceMode) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {

                        FavoritesDeviceManager manager = new FavoritesDeviceManager(AppState.getInstance().getApp()
                                .getRestService(), getCacheDbHelper());
                        manager.addFavorite((Device) device, this);
                        AppState.getInstance().getUser().setDefault(device);

                        if (selectDeviceMode) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }

                }

                break;

            // Result from SiteDetailsActivity, opened by openSiteDetails; the result intent is
            // passed through unchanged only when it carries a selected device id.
            case 114:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("selected_device_id")) {
                        FPIntent.setResult(getActivity(), Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDeviceSelected(Device device) {
        finishWithDevice(device.getDeviceId(), device.getType());
    }

    private void finishWithDevice(String deviceId, DeviceType type) {
        Intent intent = new FPIntent();
        intent.putExtra("selected_device_id", deviceId);
        // The type travels as its ordinal, so the value sent depends on DeviceType's declaration
        // order.
        intent.putExtra("_printer_type", type.ordinal());
        FPIntent.setResult(getActivity(), Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onTaskStart() {
        // Turns the indicator on only on the step from zero; with two refreshes started, the first
        // raises the count from 0 to 1 and shows it, and the second raises it to 2 and changes
        // nothing.
        if (!destroyed && pendingTasks == 0) {
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        pendingTasks++;
    }

    @Override
    public void onTaskFinish() {
        // Decrementing before the check means the call that brings the count back to zero hides
        // the indicator.
        pendingTasks--;

        if (!destroyed && pendingTasks == 0) {
            getActivity().setProgressBarIndeterminateVisibility(false);

            CloudPrintUser user = AppState.getInstance().getUser();

            // When every list is empty, no default printer exists, the user is picking a device
            // and no prompt has fired yet, the pager jumps to page 2 for cloud users and page 1
            // otherwise.
            if (localPrinterListing.getCount() == 0 
                    && privatePrinterListing.getCount() == 0 && publicPrinterListing.getCount() == 0 
                    && user.getDefaultPrinterId() == null && selectDeviceMode && !searchPrompted) {

                searchPrompted = true;
                ((SearchDevicesActivity) getActivity()).viewPager.setCurrentItem(user.isCloudUser() ? 2 : 1);
            }
        }
    }

    @Override
    public void onCallFailed(CallFailure failure) {
        // A failed call counts as a finished task, so the counter and the indicator still settle.
        onTaskFinish();
    }

    @Override
    public void showDeviceDetails(DisplayableDevice device) {
        openDevice(device);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        DisplayableDevice device;

        // Rows are told apart by the id of the ListView that was clicked; anything that isn't the
        // private or public list is read from the local adapter.
        if (listView.getId() == privatePrinterListing.getId()) {
            device = (DisplayableDevice) privateAdapter.getItem(position);
        } else if (listView.getId() == publicPrinterListing.getId()) {
            device = (DisplayableDevice) publicAdapter.getItem(position);
            // Public sites get no status query, so the panel is hidden rather than left showing a
            // previous printer.
            statusView.hideStatus();
        } else {
            device = (DisplayableDevice) localAdapter.getItem(position);
        }

        if (device == null) {
            return;
        }

        CloudPrintUser user = AppState.getInstance().getUser();
        // The tapped device becomes the default before its status is queried and before the banner
        // or result is updated.
        user.setDefault(device);
        
        showDeviceStatus(device);

        if (selectDeviceMode) {
            // In select mode the device is returned right away and the banner is not updated.
            finishWithDevice(device.getDeviceId(), device.getType());
        } else {
            showBannerDevice(device);
        }
    }

    private void openDevice(DisplayableDevice device) {
        // Devices with access type 3 are first looked up as a site by their reference id; the
        // answer comes back in onSiteDetailsRetrieved. All other devices open their details screen
        // directly.
        if ( device.getAccessType() == 3 ) { // Private printer
            Logger.d(TAG, "Private Printer ReferenceID: " + device.getReferenceId());
            siteManager = SiteManager.create(AppState.getInstance().getApp());
            siteManager.getSiteByRemoteId(device.getReferenceId(), this);
        } else {
            IntentLauncher.openDeviceDetails(getActivity(), device, selectDeviceMode);
        }
    }
    
    
    private void setCloudDevices(List<? extends DisplayableDevice> devices) {
        // A null or empty result leaves the adapter as reloadAll left it, yet the banner and
        // section visibility are still recomputed.
        if (devices != null && !devices.isEmpty()) {
            DeviceAdapter adapter = privateAdapter;
            adapter.setDevices(devices);

            // The adapter is attached in onCreateView, so this only matters if the list has lost
            // it.
            if (privatePrinterListing.getAdapter() == null) {
                privatePrinterListing.setAdapter(adapter);
            }
        }
        
        // Only results of the user's last printer type can change the banner, as
        // selectLastUsedDevice checks.
        selectLastUsedDevice(devices, DeviceType.Device);
        updateListVisibility();
    }
    
    private void setLocalDevices(List<? extends DisplayableDevice> devices) {
        if (devices != null && !devices.isEmpty()) {
            LocalDeviceAdapter adapter = localAdapter;
            adapter.setDevices(devices);

            if (localPrinterListing.getAdapter() == null) {
                localPrinterListing.setAdapter(adapter);
            }
        }
        
        // Local results drive the banner only when the last printer type is Local.
        selectLastUsedDevice(devices, DeviceType.Local);
        updateListVisibility();
    }

    private void setPublicSites(List<? extends DisplayableDevice> sites) {
        if (sites != null && !sites.isEmpty()) {
            DeviceAdapter adapter = publicAdapter;
            adapter.setDevices(sites);

            if (publicPrinterListing.getAdapter() == null) {
                publicPrinterListing.setAdapter(adapter);
            }
        }
        // Public site results drive the banner only when the last printer type is PublicPrintSite.
        selectLastUsedDevice(sites, DeviceType.PublicPrintSite);
        updateListVisibility();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    private void selectLastUsedDevice(List<? extends DisplayableDevice> devices, DeviceType type) {
        CloudPrintUser user = AppState.getInstance().getUser();
        
        // Lists of other types return early, so they neither show nor clear the banner. For
        // example, with a last type of Local, cloud results leave the banner alone, and local
        // results either show the matching default or clear it.
        if (type != user.getLastPrinterType()) {
            return;
        }
        
        DisplayableDevice defaultDevice = findDefaultDevice(devices, user);

        if (defaultDevice == null) {
            clearBannerDevice();
        } else {
            showBannerDevice(defaultDevice);
        }
    }

    public  DisplayableDevice findDefaultDevice(List<? extends DisplayableDevice> devices, CloudPrintUser user){
        DisplayableDevice defaultDevice = null;
        if (devices == null) {
            return null;
        }
        // Scans the whole list, so if two entries share the default id the later one wins; with no
        // default id, equals never matches and null is returned.
        for (DisplayableDevice d : devices) {
            if (d.getDeviceId().equals(user.getDefaultPrinterId())) {
                defaultDevice = d;
            }
        }

        return defaultDevice;
    }
    
    private void showBannerDevice(DisplayableDevice device) {
        printerBanner.setPrinter(device);
        setBannerBackground(false);
    }
    
    private void clearBannerDevice() {
        printerBanner.showNoPrinter();
        setBannerBackground(true);
        // Hiding the status keeps the panel from describing a printer the banner no longer shows.
        statusView.hideStatus();
    }
    
    private void updateListVisibility() {
        // getCount reflects the attached adapter, so a section appears as soon as its adapter
        // holds any row.
        workplaceFavView.setVisibility(privatePrinterListing.getCount() == 0 ? View.GONE : View.VISIBLE);
        publicFavView.setVisibility(publicPrinterListing.getCount() == 0 ? View.GONE : View.VISIBLE);
        localFavView.setVisibility(localPrinterListing.getCount() == 0 ? View.GONE : View.VISIBLE);

        if (privatePrinterListing.getCount() == 0 && publicPrinterListing.getCount() == 0 && localPrinterListing.getCount() == 0) {
            noFavoritesView.setVisibility(View.VISIBLE);
        } else {
            noFavoritesView.setVisibility(View.GONE);
            // List heights are only recomputed when at least one section has rows.
            resetListScroll();
        }
    }
    
    private void removeDevice(DisplayableDevice device) {

        // Rows are removed from the adapter that matches the device type; every type other than
        // public site and local goes to the private list.
        if (device.getType() == DeviceType.PublicPrintSite) {
            publicAdapter.removeDevice(device);
        } else if ( device.getType() == DeviceType.Local ){ // Local printer
            localAdapter.removeDevice(device);
        } else {
            privateAdapter.removeDevice(device);
        }
        // Registered listeners elsewhere are told that this device id of this type changed, with a
        // false flag.
        DeviceListenerRegistry.getInstance().notifyListeners(device.getType(), device.getDeviceId(), false);
        updateListVisibility();
    }

    private void setBannerBackground(boolean empty) {
        if (printerBanner != null) {
           if (empty) {
                printerBanner.setBackgroundResource(R.drawable.border);
           } else {
                printerBanner.setBackgroundResource(R.drawable.border_transparent);
           }
        }
    }

    private void showDeviceStatus(DisplayableDevice device) {

        DeviceType type = device.getType();
        final String deviceId = device.getDeviceId();
        // Setting the tag first means replies still pending for an earlier device no longer match
        // and are dropped.
        statusView.setTagTxt(deviceId);

        FavoritesDeviceManager deviceManager = new FavoritesDeviceManager(AppState.getInstance().getApp().getRestService(),
                getCacheDbHelper());

        switch (type) {
            case Device: // Cloud printer
                // The anonymous listener keeps its own copy of the id, so each callback writes to
                // the panel only while the panel still belongs to this device.
                deviceManager.getPrinterStatusById(deviceId, new PrinterStatusListener() {

                    private final String tag = deviceId;

                    @Override
                    public void onTaskStart() {
                        if (tag.equals(statusView.getTagTxt())) {
                            statusView.showProgress();
                        }
                    }

                    @Override
                    public void onTaskFinish() {
                        if (tag.equals(statusView.getTagTxt())) {
                            statusView.hideProgress();
                        }
                    }

                    @Override
                    public void onCallFailed(CallFailure failure) {
                        if (tag.equals(statusView.getTagTxt())) {
                            statusView.hideProgressIndicator();
                        }
                    }

                    @Override
                    public void onPrinterStatus(int printerStatus, String deviceId2) {
                        if (tag.equals(statusView.getTagTxt())) {
                            statusView.setStatus(printerStatus, deviceId2);
                        }
                    }
                });

                break;

            case Local: // Local printer
                DiscoveryManager discovery = AppState.getInstance().getApp().getDiscoveryManager();
                // Asks discovery for the printer's info by IP address; the reply comes back as a
                // message to the handlers registered with this discovery manager.
                discovery.getPrinterInfo(((LocalDevice) device).getIpAddress());
                // The old handler is removed so that only the one tied to the latest local device
                // stays registered.
                if (statusHandler != null) {
                    discovery.RemoveCallbackHandler(statusHandler);
                }
                statusHandler = new LocalStatusHandler(deviceId);
                discovery.AddCallbackHandler(statusHandler);

                break;

            // Public sites and any other types start no status query.
            default:
                break;
        }
    }
    
    /**
     * Only one is registered at a time. It reads the fragment's statusView and only writes a
     * status when the view's tag still equals the device id it was created for, so a reply for a
     * printer the user has since moved away from is dropped.
     */
    private class LocalStatusHandler extends Handler {
        /**
         * Id of the local device this handler reports for; it is compared both with the panel's
         * tag and with a reply's printer address.
         */
        private final String deviceTag;

        public LocalStatusHandler(String deviceTag) {
            this.deviceTag = deviceTag;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            // Message 2003 carries printer info. A reply whose printer address is set but differs
            // from this device id belongs to another printer and is ignored. A reply with no
            // address is shown as status 0, the offline branch.
            switch (msg.what) {
                case 2003:
                    if (deviceTag.equals(statusView.getTagTxt())) {
                        XeroxPrinterInfo printerInfo = (XeroxPrinterInfo) FPIntent.getExtra(data, "printer_capability");
                        if (!TextUtils.isEmpty(printerInfo.PrinterAddress) && !deviceTag.equals(printerInfo.PrinterAddress)) {
                            break;
                        }
                        if (!TextUtils.isEmpty(printerInfo.PrinterAddress)) { // Get the status of online printer
                            statusView.setLocalPrinterStatus(printerInfo.DeviceStatus.DeviceState);
                        } else { // Offline printer
                            statusView.setLocalPrinterStatus(0);
                        }
                    }
                    break;
                default:
                    // Any other message code, while the panel still shows this device, also sets
                    // status 0.
                    if (deviceTag.equals(statusView.getTagTxt())) {
                        statusView.setLocalPrinterStatus(0);
                    }
                    break;
            }
        }
    }
    
    private void resetListScroll() {
        // Each list is resized to fit all its rows, the resize that updateListVisibility asks for
        // whenever any section has content.
        ListViewUtils.setListViewHeightBasedOnChildren(publicPrinterListing);
        ListViewUtils.setListViewHeightBasedOnChildren(privatePrinterListing);
        ListViewUtils.setListViewHeightBasedOnChildren(localPrinterListing);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before reloadAll, so capability replies triggered by
        // loadLocalPrinters can be received.
        discoveryManager.AddCallbackHandler(messageHandler);
        reloadAll();
        // Clearing this after each resume lets the empty-favorites prompt fire again for the new
        // session.
        searchPrompted = false;
    }

    @Override
    public void onTabShown() {
        // The banner is reset first so it is rebuilt only from the lists that reloadAll loads.
        clearBannerDevice();
        reloadAll();
        discoveryManager.AddCallbackHandler(messageHandler);
    }

    @Override
    public void onTabHidden() {
        // Discovery messages are ignored while another tab is showing.
        discoveryManager.RemoveCallbackHandler(messageHandler);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        discoveryManager.RemoveCallbackHandler(messageHandler);
    }

    private void refreshCloudDevices() {
        // Non-cloud users get no cloud request, so their private list stays as reloadAll left it,
        // empty.
        if (!destroyed && AppState.getInstance().getUser().isCloudUser()) {
            FavoritesDeviceManager manager = new FavoritesDeviceManager(AppState.getInstance().getApp().getRestService(),
                    getCacheDbHelper());
            // Results arrive through onCallback, or through onCachedPrintersRetrieved for cached
            // data; failures arrive through onCallFailed.
            manager.getFavoritePrinters(this, true);
        }
    }
    
    private void addFavoriteDevice(Device printer) {
        // The device is marked as favorite locally before the server request starts.
        markAsFavorite(printer);
        FavoritesDeviceManager manager = new FavoritesDeviceManager(AppState.getInstance().getApp().getRestService(), getCacheDbHelper());
        manager.addFavorite(printer, this);
    }

    private void markAsFavorite(Device device) {
        device.setIsFavorite(true);
        // In select mode a newly added favorite also becomes the default, and its status is
        // fetched.
        if (selectDeviceMode) {
            AppState.getInstance().getUser().setDefault(device);
            showDeviceStatus(device);
        }
    }

    @Override
    public void onCallback(Object devices) {
        // The untyped result is passed on through a raw List cast.
        onFavoritesRetrieved((List) devices);
    }

    public void onFavoritesRetrieved(List<Device> printers) {
        // The finish is counted even after destroy, so the counter stays balanced, but the list is
        // not touched.
        onTaskFinish();
        if (!destroyed) {
            setCloudDevices(printers);
        }
    }
    
    private void refreshPublicSites() {
        if (!destroyed && AppState.getInstance().getUser().isPublicPrintEnabled()) {
            // Replaces the siteManager field; results come back through onSitesRetrieved.
            siteManager = SiteManager.create(AppState.getInstance().getApp());
            siteManager.getFavoriteSites(this, true);
        }
    }
    
    @Override
    public void addFavorite(Device printer) {
        if (!destroyed) {
            addFavoriteDevice(printer);
        }
    }
    
    @Override
    public void onCachedPrintersRetrieved(Object printers) {
        onCachedFavoritesRetrieved((List) printers);
    }
    
    public void onCachedFavoritesRetrieved(List<Device> printers) {
        if (!destroyed) {
            // Cached favorites fill the list without changing the task counter; a later fresh
            // result replaces them through setDevices.
            setCloudDevices(printers);
        }
    }

    @Override
    public void removeFavorite(Device device) {
        if (!destroyed) {
            FavoritesDeviceManager manager = new FavoritesDeviceManager(AppState.getInstance().getApp().getRestService(),
                    getCacheDbHelper());
            // The row is removed at once, without waiting for the server removal to finish.
            manager.removeFavorite(device, this, true);
            removeDevice(device);
            
            CloudPrintUser user = AppState.getInstance().getUser();
            
            // The default is cleared only when the removed device is the current default, which
            // also resets the banner.
            if (user.getDefaultPrinterId() != null && user.getDefaultPrinterId().equals(device.getDeviceId())) {
                clearDefaultPrinter();
            }
        }
    }

    @Override
    public void onFavoriteAdded(String deviceName) {
    }

    @Override
    public void onFavoriteRemoved(String deviceId) {
    }

    private void bindBanner(View view) {
        // Must run before any loader callback, since showBannerDevice and clearBannerDevice use
        // the banner without a null check.
        printerBanner = (PrinterBanner)view.findViewById(R.id.printer_banner);
        clearBannerDevice();
    }

    @Override
    public void removeFavoriteSite(DisplayableDevice device) {
        
        if (!destroyed) {
            SiteManager siteManager = SiteManager.create(AppState.getInstance().getApp());
            // As with cloud favorites, the row goes away immediately while the site removal runs
            // in the background.
            siteManager.removeSiteFromFavorites(device.getDeviceId(), device.getSiteName(), this, true);
            removeDevice(device);
            
            // With no default id set, equals returns false and the default is left as it is.
            if (device.getDeviceId().equals(AppState.getInstance().getUser().getDefaultPrinterId())) {
                clearDefaultPrinter();
            }
        }
    }

    private class DiscoveryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            
            switch (msg.what) {
                // A capability reply is matched to a cached local device whose id equals the
                // reply's printer address; on a match the device loads the capabilities and the
                // rows redraw. Visibility is recomputed whether or not a match is found.
                case 2003:
                    final XeroxPrinterInfo printer = (XeroxPrinterInfo) FPIntent.getExtra(data, "printer_capability");
                    LocalDevice device = ListUtils.findFirst(localDevices, new ListUtils.Predicate<LocalDevice>() {
                        @Override public boolean test(LocalDevice d) { return d.getDeviceId().equals(printer.PrinterAddress); }
                    });
                    if (device != null) {
                        device.loadCapabilities(printer);
                        localAdapter.notifyDataSetChanged();
                    }

                    updateListVisibility();
                    break;
                case 2007:
                    String deviceId = data.getString("deviceid");
                    // The unsupported-device message appears only when the reply names a device
                    // id.
                    if ( !TextUtils.isEmpty(deviceId) ) {
                        AppServices.showMessage(getActivity(), getResources().getString(R.string.SDE_UN_SUPPORTED_DEVICE));
                    }
                    break;
                case 2001:
                    // Discovery failure is reported in a dialog rather than a short message.
                    AppServices.showMessageDialog(getActivity(), getResources().getString(R.string.SDE_DISCOVERY_FAILED));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSiteDetailsRetrieved(SiteListing site) {
        // A null site or a destroyed fragment ignores the reply to the lookup started in
        // openDevice.
        if (!destroyed && site != null) {
            // Uses the siteManager that openDevice stored. Adding the favorite leads to
            // onSiteFavoriteAdded, which reloads all lists.
            siteManager.addSiteToFavorites(site.getSiteId(), site.getSiteName(), this);
            openSiteDetails(site.getSiteInfo());
        }
    }

    private void openSiteDetails(SiteInfo siteInfo) {
        Intent intent = new FPIntent(getActivity(), SiteDetailsActivity.class);
        intent.putExtra("public_site", siteInfo);
        // Passing the mode lets the details screen return a selected device, which
        // onActivityResult forwards under request code 114.
        intent.putExtra("select_device_mode", selectDeviceMode);
        FPIntent.startActivityForResult(this, intent, 114);
    }

    @Override
    public void onSitesRetrieved(List<Site> sites) {
        if (!destroyed) {
            setPublicSites(sites);
        }
    }
    
    @Override
    public void onSiteFavoriteAdded(String siteName) {
        // Both the QR scan path and the site lookup reach here, so a new site appears after a full
        // reload.
        reloadAll();
    }

    @Override
    public void onSiteFavoriteRemoved(String siteName) {
    }
    
    private void clearDefaultPrinter() {
        // Removing the default and resetting the banner happen together, so the banner never shows
        // a printer that is no longer the default.
        AppState.getInstance().getUser().removeDefault();
        clearBannerDevice();
    }

    /**
     * The cloud, public and local adapters are emptied before the reload. Each refresh is gated on the
     * user's cloud or public-print flags, so a disabled section stays empty.
     */
    private void reloadAll() {
        privateAdapter.clearDevices();
        publicAdapter.clearDevices();
        localAdapter.clearDevices();
        refreshCloudDevices();
        refreshPublicSites();
        // Local printers come from the cache and are shown within this call, while cloud and
        // public lists arrive later through callbacks.
        loadLocalPrinters();
    }
    
    @Override
    public void addFavoriteSite(DisplayableDevice printer) {
    }

    @Override
    public void onSitesLoaded(List<Site> sites) {
    }

    @Override
    public void onAddFavorite(LocalDevice device) {

    }

    @Override
    public void onRemoveFavorite(LocalDevice device) {
        // Unlike the cloud and site removals, this path has no destroyed check and runs in full.
        removeDevice(device);

        CloudPrintUser user = AppState.getInstance().getUser();

        if (user.getDefaultPrinterId() != null && user.getDefaultPrinterId().equals(device.getDeviceId())) {
            clearDefaultPrinter();
        }
        LocalDeviceStore cache = new LocalDeviceStore(getCacheDbHelper());
        // Deleting the device from the local cache keeps it out of the next loadLocalPrinters.
        cache.removeCachedDevice(device);
    }

    private void loadLocalPrinters() {

        // Without Wi-Fi only a short message is shown, and the local list stays as reloadAll left
        // it, empty.
        if (ActivityUtils.isWifiConnected(getActivity())) {
            LocalDeviceStore cache = new LocalDeviceStore(getCacheDbHelper());

            ArrayList<LocalDevice> storedLocalPrinterList = cache.loadCachedDevices();
        
            if (storedLocalPrinterList != null) {
                // Kept so DiscoveryHandler can match incoming capability replies; a null cache
                // result leaves the previous list in place.
                localDevices = storedLocalPrinterList;
                setLocalDevices(localDevices);

                for (LocalDevice device : localDevices) {
                    // Each cached printer is queried by IP address; the replies arrive as message
                    // 2003 and fill in capabilities through DiscoveryHandler.
                    ActivityUtils.getDiscoveryManager(getActivity()).getPrinterInfo(device.getIpAddress());
                }
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.SDE_NO_WIFI_NETWORK), Toast.LENGTH_SHORT).show();
        }
    }
}
