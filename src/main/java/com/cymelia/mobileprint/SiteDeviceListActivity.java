/*
 * Shows the details of one site, passed in the launching intent, above a list of that site's
 * devices, and can hand a chosen device back to the caller as the activity result. Each lifecycle
 * callback first checks LockSmithWrapper's key state and the LockSmithHelper.KeyManager scope.
 * When a check fails, the real creation or start work is only recorded in the deferred fields.
 * onStart, onRestart, onResume or onNewIntent replays it later, once the checks pass. The private
 * run* methods do the real work or forward to the superclass.
 */
package com.cymelia.mobileprint;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.Site;

import controls.PrinterList;
import controls.SettingsCell;

public class SiteDeviceListActivity extends BasicActivity implements ResultCallback, ActivityLauncher,
        FavoriteChangeListener
{
    private static final String TAG = FPReflect.getSimpleName(SiteDeviceListActivity.class);

    /**
     * Request code used by launchActivity; runActivityResult matches on it to pass a device chosen
     * in the launched screen on to this activity's own caller.
     */
    private final static int LAUNCH_POPUP = 114;

    // UI compnents
    private PrinterList _printerList;

    private com.cymelia.mobileprint.models.site.SiteViewHelper siteHelper;

    private Site _site;

    /**
     * Read from the "select_device_mode" extra. If this or noDefaultMode is true, tapping a device
     * returns it and closes the screen. If both are false, a tap only logs.
     */
    private boolean onSelectedMode;
    private boolean noDefaultMode;

    /**
     * True if the wrapper's app storage lists the SDE_VALMELIX string; the map item is hidden then.
     */
    private boolean MIWrapped = false;

    @Override
    protected int getChildLayout() {
        return R.layout.site_printer_list;
    }

    @Override
    public void onActivityResult(int requestCode, int intResultCode, Intent data) {
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            if (requestCode == 0xff01) {
                switch (intResultCode) {
                    case 0x1:
                        super.finish();
                        break;
                    case 0x2:
                    case 0x3:
                    case 0x4:
                        LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), intResultCode);
                        super.finish();
                        break;
                }
            } else {
                LockSmithWrapper.revokeOutputGrant(this, requestCode, intResultCode, data);
                runActivityResult(requestCode, intResultCode, data);
            }
        }
    }
    /**
     * A RESULT_OK from LAUNCH_POPUP is relayed unchanged as this activity's result only when it
     * carries "selected_device_id". A RESULT_OK without that extra is dropped and never reaches
     * the superclass, because the else branch only covers other request/result pairs.
     */
    private void runActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == LAUNCH_POPUP && resultCode == RESULT_OK) {
            if (data.hasExtra("selected_device_id")) {
                FPIntent
                        .setResult(this, RESULT_OK, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCallFailed(CallFailure error) {
        ErrorDialogs.showErrorDialog(this, error);
    }

    @Override
    public void onDeviceSelected(Device device) {

        Logger.i(TAG, " onDeviceSelected(): device=" + device.getDeviceName());

        Intent data = new FPIntent();

        data.putExtra("_printer_type", DisplayableDevice.DeviceType.Device.ordinal());
        data.putExtra("selected_device_id", device.getDeviceId());
        data.putExtra("select_device_mode", true);

        // Outside both selection modes the result intent is built but not used, and the activity
        // stays open.
        if (onSelectedMode || noDefaultMode) {

            FPIntent
                    .setResult(this, RESULT_OK, data);
            finish();

        }

    }

    /**
     * Called from onCreate, or when creation was deferred, from whichever later callback first
     * passes the key checks. MIWrapped is computed here, before onCreateOptionsMenu reads it. The
     * progress feature is requested before super.onCreate, because Android rejects window features
     * requested after content has been added.
     */
    private void runCreate(Bundle savedInstanceState)
    {
        MIWrapped = com.valmelix.transformer.wrapper.AppStorage
                .getVersionName(com.valmelix.transformer.wrapper.AppStorage.getPackageInfo(this))
                .contains(getString(R.string.SDE_VALMELIX));
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);


        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.SDE_ABBR_SITE_DETAILS);

        Intent parentIntent = super.getIntent();

        if (parentIntent.hasExtra("printers_site")) {

            _site = (Site) parentIntent.getSerializableExtra("printers_site");

        }

        // Without a site the activity finishes early and _printerList stays null. runStart then
        // skips loadDevices because it checks _site first.
        if (_site == null) {

            AppServices
                    .showMessage(this, R.string.SDE_COULD_NOT_FIND20);
            finish();
            return;

        }

        onSelectedMode = parentIntent.getBooleanExtra("select_device_mode", false);
        noDefaultMode = parentIntent.getBooleanExtra("no_default_device_mode", false);

        // The list reports back through this activity: device taps go to onDeviceSelected and call
        // failures to onCallFailed. Task start and finish drive the progress spinner, and popups
        // go through launchActivity.
        _printerList = (PrinterList) findViewById(R.id.plist);

        siteHelper = new com.cymelia.mobileprint.models.site.SiteViewHelper(this);

        setSiteInformation(_site);

        _printerList.setDbHelper(getDbHelper());
        _printerList.setOnDeviceSelected(this);
        _printerList.setRestInterface(this);
        _printerList.setActivityLauncher(this);

    }

    /**
     * Devices are reloaded on every start, so returning to the screen refreshes the list for the
     * same site id.
     */
    private void runStart()
    {
        super.onStart();
        if (_site != null) {
            _printerList.loadDevices(_site.getId());
        }
    }

    @SuppressLint("InflateParams")
    private void setSiteInformation(Site site) {

        LinearLayout constrainedWidthSite = (LinearLayout) getLayoutInflater().inflate(R.layout.site_details_address_layout, null);
        ((LinearLayout) findViewById(R.id.site_header)).addView(constrainedWidthSite);

        TextView siteAddress = (TextView) findViewById(R.id.siteAddress);
        siteAddress.setText(_site.getStreetAddress1());

        TextView siteTown = (TextView) findViewById(R.id.siteTown);
        siteTown.setText(_site.getTownInformation());

        SettingsCell cell = new SettingsCell(this);
        cell.setTitle(R.string.SDE_PRINTERS_UC);
        cell.setContentVisible(View.GONE);
        constrainedWidthSite.addView(cell);

        TextView siteName = (TextView) findViewById(R.id.siteName);
        siteName.setText(_site.getName());

        TextView distanceToSite = (TextView) findViewById(R.id.distance_to_site);
        // Distance text follows the metric/imperial preference read at the moment the header is
        // built. It does not update if the preference changes later.
        distanceToSite.setText(site.getDistance().formatDistance(AppPreferences.usesMetricUnits(this)));

        TextView deviceCount = (TextView) findViewById(R.id.txtSiteDeviceCount);
        siteHelper.showCount(deviceCount, site.getDeviceCount());

        ImageView siteIcon = (ImageView) findViewById(R.id.site_icon);
        siteIcon.setImageResource(R.drawable.ic_add_printer_build);

        siteHelper.updateLastKnownLocation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu_item, menu);

        // The map action is shown only when MIWrapped is false.
        if (!MIWrapped) {
            menu.findItem(R.id.map).setVisible(true);
        } else {
            menu.findItem(R.id.map).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean _retVal;

        switch (item.getItemId())
        {
            case R.id.map:

                // Passes the site info under "printers_site", the same key runCreate reads its
                // Site from.
                IntentLauncher.showSiteMap(this, "printers_site", _site.getSiteInfo());
                _retVal = true;
                break;
            default:

                // Unhandled items are logged as errors and then passed to the superclass, whose
                // return value is used.
                Logger.e(TAG, " not handling item=" + item.getItemId());
                _retVal = super.onOptionsItemSelected(item);

                break;
        }

        return _retVal;

    }

    @Override
    public void onTaskStart()
    {
        // The spinner works only because runCreate requested FEATURE_INDETERMINATE_PROGRESS.
        // onTaskFinish hides it again.
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onTaskFinish()
    {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void launchActivity(Intent intent) {
        // Starting with LAUNCH_POPUP routes the popup's result back through onActivityResult to
        // runActivityResult.
        LockSmithWrapper.startActivityForResultCompat(this, intent, LAUNCH_POPUP);
    }

    /**
     * Deferred-lifecycle state. createDeferred and startDeferred record work skipped when the key
     * scope could not be entered. When restoreDeferred is set, replay goes through
     * LockSmithWrapper.callOnCreate with deferredPersistableBundle instead of runCreate. suspended
     * marks a resume that ran only the superclass, so pause, stop and post-resume stay
     * superclass-only. savedStateDropped records that state was saved while suspended.
     */
    private transient boolean createDeferred;
    private transient boolean startDeferred;
    private transient boolean restoreDeferred;
    private transient Bundle deferredBundle;
    private transient Object deferredPersistableBundle;
    private transient Intent pendingIntent;
    private transient boolean suspended;
    private transient boolean savedStateDropped;
    @Override
    protected void onCreate(Bundle b) {
        if(LockSmithWrapper.ensureKeyOrBlock(this)) {
            if(LockSmithHelper.KeyManager.enterScope(this, true)) {
                try {
                    createDeferred = false;
                    LockSmithWrapper.invokeApplicationOnCreate();
                    runCreate(savedStateDropped ? null : b);
                    LockSmithWrapper.applySecureFlag(this.getWindow());
                } finally {
                    LockSmithHelper.KeyManager.exitScope();
                }
            } else {
                createDeferred = true;
                deferredBundle = b;
            }
        } else {
            // Android requires super.onCreate to be called even when the activity finishes at
            // once, so it is called with a null bundle.
            super.onCreate(null);
            super.finish();
        }    }
    @Override
    protected void onDestroy() {
        if(LockSmithWrapper.hasValidKey) {
            // If creation was deferred and never replayed, runCreate never ran, so only the
            // superclass needs tearing down.
            if(createDeferred) {
                super.onDestroy();
            } else {
                runDestroy();
            }
        } else {
            super.onDestroy();
        }    }
    @Override
    protected void onNewIntent(Intent intent) {
        if(LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {
            try {
                pendingIntent = null;
                LockSmithWrapper.invokeApplicationOnCreate();
                if(createDeferred) {
                    createDeferred = false;
                    if (restoreDeferred) {
                        LockSmithWrapper.callOnCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                    } else {
                        runCreate(deferredBundle);
                        runPostCreate(deferredBundle);
                    }
                }
                if(startDeferred) {
                    startDeferred = false;
                    runStart();
                }
                runNewIntent(intent);
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            pendingIntent = intent;
            super.onNewIntent(pendingIntent);
        }    }
    @Override
    protected void onPause() {
        LockSmithWrapper.updatePromptState(false);
        // The key scope is exited in a finally block, so it is released even if pausing throws.
        try {
            if(suspended) {
                super.onPause();
            } else {
                runPause();
            }
        } finally {
            LockSmithHelper.KeyManager.exitScope();
        }    }
    @Override
    protected void onPostCreate(Bundle b) {
        if(LockSmithWrapper.hasValidKey) {
            if(createDeferred) {
                // While creation is still deferred only the superclass post-create runs.
                // runPostCreate then runs during the replay.
                super.onPostCreate(b);
            } else {
                runPostCreate(b);
            }
        } else {
            super.onPostCreate(null);
            super.finish();
        }    }
    @Override
    protected void onPostResume() {
        if(suspended) {
            super.onPostResume();
        } else {
            runPostResume();
        }    }
    @Override
    protected void onRestart() {
        if(LockSmithWrapper.hasValidKey) {
            if(LockSmithHelper.KeyManager.checkActivity(this)) {
                LockSmithWrapper.invokeApplicationOnCreate();
                try {
                    if(createDeferred) {
                        createDeferred = false;
                        if (restoreDeferred) {
                            LockSmithWrapper.callOnCreate(this, deferredBundle,
                                    (PersistableBundle) deferredPersistableBundle);
                            LockSmithWrapper.callOnPostCreate(this, deferredBundle,
                                    (PersistableBundle) deferredPersistableBundle);
                        } else {
                            runCreate(deferredBundle);
                            runPostCreate(deferredBundle);
                        }
                    }
                    // A deferred start is replayed as a start followed at once by a stop. The
                    // superclass thus sees a complete pair before runRestart, and the onStart
                    // Android calls next runs runStart again.
                    if(startDeferred) {
                        startDeferred = false;
                            runStart();
                            runStop();
                    }
                    runRestart();
                } finally {
                    LockSmithHelper.KeyManager.exitScope();
                }
            } else {
                super.onRestart();
            }
        } else {
            super.onRestart();
        }    }
    @Override
    protected void onRestoreInstanceState(Bundle b) {
        runRestoreInstanceState(b);
    }
    @Override
    protected void onResume() {
        // The prompt state is updated only when the activity is not finishing.
        if(!isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Full resume needs four things: not finishing, the screen on, a valid key, and a passing
        // activity check. The steps then run in order: deferred create, deferred start, any
        // pending intent, clearing suspended, the secure window flag, and finally the real resume.
        if((!isFinishing()) && pm.isScreenOn() && LockSmithWrapper.hasValidKey) {
            if(LockSmithHelper.KeyManager.checkActivity(this)) {
                LockSmithWrapper.invokeApplicationOnCreate();
                if(createDeferred) {
                    createDeferred = false;
                    if (restoreDeferred) {
                        LockSmithWrapper.callOnCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                    } else {
                        runCreate(deferredBundle);
                        runPostCreate(deferredBundle);
                    }
                }
                if (startDeferred) {
                    startDeferred = false;
                    runStart();
                }
                if (pendingIntent != null) {
                    runNewIntent(pendingIntent);
                    pendingIntent = null;
                }
                suspended = false;
                LockSmithWrapper.applySecureFlag(this.getWindow());
                runResume();
            } else {
                // A failed check leaves the activity suspended. onPause, onStop and onPostResume
                // then call only the superclass.
                suspended = true;
                super.onResume();
            }
        } else {
            if(!pm.isScreenOn()){
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            suspended = true;
            super.onResume();
        }    }
    @Override
    protected void onSaveInstanceState(Bundle b) {
        // Saving while suspended keeps only superclass state and clears any deferred bundle.
        // savedStateDropped makes the next onCreate start from a null bundle.
        if(suspended) {
            savedStateDropped = true;
            deferredBundle = null;
            super.onSaveInstanceState(b);
        } else {
            savedStateDropped = false;
            runSaveInstanceState(b);
        }    }
    @Override
    protected void onStart() {
        // startDeferred is cleared before any replay, so a later onResume or onNewIntent cannot
        // run runStart a second time.
        if(LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                startDeferred = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                if(createDeferred) {
                    createDeferred = false;
                    if (restoreDeferred) {
                        LockSmithWrapper.callOnCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, deferredBundle,
                                (PersistableBundle) deferredPersistableBundle);
                    } else {
                        runCreate(deferredBundle);
                        runPostCreate(deferredBundle);
                    }
                }
                runStart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            // The start is recorded as deferred and the superclass still runs its onStart.
            startDeferred = true;
            super.onStart();
        }    }
    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if(suspended) {
            super.onStop();
        } else {
            runStop();
        }
        // Logs are flushed on every stop, whether the activity is suspended or not.
        Logger.flushLogs();    }
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Without a valid key, a title change also finishes the activity.
        if(LockSmithWrapper.hasValidKey) {
            if(createDeferred) {
                super.onTitleChanged(title, color);
            } else {
                runTitleChanged(title, color);
            }
        } else {
            super.onTitleChanged(title, color);
            super.finish();
        }    }
    @Override
    public void onUserInteraction() {
        // User activity is recorded with KeyManager before the superclass callback runs.
        LockSmithHelper.KeyManager.noteUserActivity();
        runUserInteraction();
    }
    /**
     * Each run* method below calls the superclass directly. The overrides above call them only on
     * the paths where the key checks have passed.
     */
    private void runDestroy() {
        super.onDestroy();
    }
    private void runNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    private void runPause() {
        super.onPause();
    }
    private void runPostCreate(Bundle b) {
        super.onPostCreate(b);
    }
    private void runPostResume() {
        super.onPostResume();
    }
    private void runRestart() {
        super.onRestart();
    }
    private void runRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }
    private void runResume() {
        super.onResume();
    }
    private void runSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }
    private void runStop() {
        super.onStop();
    }
    private void runTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }
    private void runUserInteraction() {
        super.onUserInteraction();
    }
}
