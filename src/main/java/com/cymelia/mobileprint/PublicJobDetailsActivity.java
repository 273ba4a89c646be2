/*
 * Shows one public print job and the site it belongs to, and runs its lifecycle behind LockSmith
 * key checks. On create, the job is fetched through JobManager, and the site through SiteManager
 * when the intent carries a site id. Their callbacks fill the job and site views, and a job result
 * with no earlier site request starts the site fetch. The directions and phone icons become
 * clickable only once site details arrive, and a call without CALL_PHONE goes through a permission
 * request answered in onRequestPermissionsResult. When the key checks fail, create and start are
 * recorded as pending and later replayed, create before start, by whichever of onStart, onResume,
 * onRestart or onNewIntent next passes them.
 */
package com.cymelia.mobileprint;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;

import controls.JobCell;
import controls.SettingsCell;

import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.JobManager;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.jobs.JobDetails;
import com.cymelia.mobileprint.models.jobs.NameValuePair;
import com.cymelia.mobileprint.models.site.SiteListing;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.SiteViewHelper;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.PermissionUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * Implements JobDetailsCallback and SiteListingListener so the managers report results, failures
 * and progress back to this activity.
 */
public class PublicJobDetailsActivity extends BasicActivity implements JobDetailsCallback,
        View.OnClickListener, SiteListingListener {

    /**
     * Request code for the CALL_PHONE permission request; onRequestPermissionsResult matches it to
     * continue the dial flow.
     */
    private static final int PHONE = 4;

    private SiteListing _siteDetails;
    private JobDetails _jobDetails;
    /**
     * True once a site fetch has been started from the intent's site id, which stops
     * onPublicJobDetailsRetrieved from starting a second one.
     */
    private boolean siteDetailsFetched;
    /**
     * Set in onDestroy; the task callbacks check it so no spinner or error dialog is shown on a
     * destroyed activity.
     */
    private boolean destroyed;
    private String TAG = "ElreRoTag";

    private TextView _siteName;
    private TextView _directionsIcon;
    private TextView _phoneIcon;

    private JobCell jobInfo;
    private SiteViewHelper siteHelper;

    /**
     * An intent that arrived while the key checks failed; onResume delivers it later and clears
     * it.
     */
    private transient Intent pendingIntent;
    /**
     * True when onResume skipped the guarded path (finishing, screen off or a failed key check),
     * false after a full resume; onPause, onStop, onPostResume and onSaveInstanceState branch on
     * it.
     */
    private transient boolean resumed;
    /**
     * Set when onCreate could not enter the key scope; the next lifecycle call to pass the checks
     * runs the deferred create with savedState and clears it.
     */
    private transient boolean pendingCreate;
    private transient boolean pendingStart;
    /**
     * Set when state is saved while resumed is true; onCreate then ignores the incoming bundle.
     */
    private transient boolean saveInProgress;
    private transient boolean hasPersistedState;
    /**
     * Bundle kept from a deferred onCreate for the later replay; cleared when a save happens after
     * a skipped resume.
     */
    private transient Bundle savedState;
    private transient Object savedPersistentState;

    /**
     * Does the real create work: sets up the window and views, then starts the fetches. Either
     * extra may be null; a null site id only means the site is looked up later from the job
     * result.
     */
    private void initContent(Bundle savedInstanceState) {
        // Request the progress bar to be shown in the ActionBar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Window features must be requested before content is added to the window, so
        // requestWindowFeature precedes super.onCreate and the view lookups that follow it.
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.SDE_JOB_DETAILS);

        String detailsId = getIntent().getStringExtra("public_details_id");
        String siteId = getIntent().getStringExtra("public_site_id");

        ((SettingsCell) findViewById(R.id.job_information_title)).setContentVisible(View.GONE);
        jobInfo = (JobCell) findViewById(R.id.job_information);

        ((SettingsCell) findViewById(R.id.release_code_title)).setContentVisible(View.GONE);

        siteHelper = new SiteViewHelper(this);
        ((SettingsCell) findViewById(R.id.address_title)).setTitle(R.string.SDE_LOCATION);
        findViewById(R.id.site_distance_layout).setVisibility(View.GONE);
        _directionsIcon = (TextView) findViewById(R.id.directions);
        _phoneIcon = (TextView) findViewById(R.id.phoneSite);

        // Setting siteDetailsFetched before the job request means the job callback will not start
        // a second site lookup.
        if (siteId != null) {
            siteDetailsFetched = true;
            retrieveSiteDetails(siteId);
        }
        // Job details are always requested; the result arrives through onPublicJobDetailsRetrieved
        // or onCallFailed.
        retrieveJobDetails(detailsId);
    }

    @Override
    protected int getChildLayout() {
        return R.layout.public_details;
    }

    /**
     * Same work as the unguarded branch of onDestroy: superclass teardown, then marks the activity
     * destroyed.
     */
    private void guardedOnDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    private void retrieveSiteDetails(String siteId) {
        // Passes this as the SiteListingListener, so the result comes back to
        // onSiteDetailsRetrieved; the second argument is the string form of false.
        SiteManager.create(_appState).getSiteById(siteId, String.valueOf(false), this);
    }

    private void retrieveJobDetails(String detailsId) {
        JobManager.create(_appState).getJobById(detailsId, this);
    }

    /**
     * Fills the site name, street and town views. The directions icon shows only when both
     * coordinates are nonzero, so latitude 51.5 with longitude 0.0 leaves it hidden. The phone
     * icon needs _siteDetails set and a provider id accepted by AppServices.isValidPhoneNumber,
     * which is why onSiteDetailsRetrieved stores the listing before calling here.
     */
    private void showSiteDetails(SiteListing details) {
        _siteName = (TextView) findViewById(R.id.siteName);
        _siteName.setText(details.getSiteInfo().getName());
        ((TextView) findViewById(R.id.siteAddress)).setText(details.getSiteInfo().getStreetAddress1());
        ((TextView) findViewById(R.id.siteTown)).setText(details.getSiteInfo().getTownInformation());

        // Show the directions button if latitude and longitude not 0
        if (details.getSiteInfo().getLatitude() != 0.0 && details.getSiteInfo().getLongitude() != 0.0)
        {
            _directionsIcon.setVisibility(View.VISIBLE);
            // onClick reads _siteDetails for directions; it is non-null here because these
            // listeners are attached only after a listing was shown.
            _directionsIcon.setOnClickListener(this);
        }

        if ((_siteDetails != null) && AppServices.isValidPhoneNumber(_siteDetails.getProviderId())) {
            _phoneIcon.setVisibility(View.VISIBLE);
            _phoneIcon.setOnClickListener(this);

        }
    }

    /**
     * Builds the job card: the extension taken from the printer value picks the file icon and the
     * upper-case label. With no paper size, the middle line holds the completion date and time;
     * otherwise it holds the printer-name label plus the paper size, and the completion time moves
     * to the bottom line. Each optional section is shown or hidden by whether its value is
     * present.
     */
    @SuppressLint("DefaultLocale")
    private void showJobDetails(JobDetails details) {
        String printer = details.getPrinter();
        String extension = AppServices.getFileExtension(printer);
        jobInfo.setFileIcon(extension);
        jobInfo.setExtension(extension.toUpperCase());
        jobInfo.setTopText(printer);

        // dateFormat gives only a long time and dateFormatTwo only a short date; joined with a
        // space they form one timestamp, short date first.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.LONG);
        DateFormat dateFormatTwo = DateFormat
                .getDateInstance(java.text.DateFormat.SHORT);
        String formattedDate = dateFormatTwo.format(details.getCompleted());
        if (details.getPaperSize() == null) {
            jobInfo.setMiddleText(String.format("%s %s", formattedDate,
                    dateFormat.format(details.getCompleted())));
        } else {
            jobInfo.setMiddleText(
                    String.format("%s %s", getString(R.string.SDE_PRINTER_NAME),
                            details.getPaperSize()));
            jobInfo.setBottomText(String.format("%s %s", formattedDate,
                    dateFormat.format(details.getCompleted())));
        }
        jobInfo.setStatusString(details.getColorMode());

        List<NameValuePair> parts = details.getParts();

        // Inject parts into the UI and set title and box if we did.
        LinearLayout partsLayout = (LinearLayout) findViewById(R.id.print_options);

        // With no parts the whole options layout is hidden; otherwise one grey TextView per part
        // name is appended, so a second call would add every name again.
        if (parts == null || parts.isEmpty()) {
            partsLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.print_options_title).setVisibility(View.VISIBLE);
            for (NameValuePair part : parts) {
                TextView tx = new TextView(this);
                tx.setText(part.getName());
                tx.setTextColor(getResources().getColor(R.color.liz_model_grey));
                partsLayout.addView(tx, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            partsLayout.invalidate();
        }

        // Special instructions appear only for a non-null, non-empty format value.
        if (details.getFormat() != null && details.getFormat().length() != 0) {
            findViewById(R.id.special_instruct).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.special_instruct_content)).setText(details.getFormat());
        }

        // The pick-up time uses the time-only format, so the due date's day is not shown.
        if (details.getDueDate() != null) {
            findViewById(R.id.pick_up_ready).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.pick_up_ready_content)).setText(dateFormat
                    .format(details.getDueDate()));
        }

        TextView releaseCode = ((TextView) findViewById(R.id.confirmation_code));
        releaseCode.setText(details.getLocation());

        TextView providerText = (TextView) findViewById(R.id.provider_information);
        // TextUtils.isEmpty is true for null as well as empty, so the provider view is hidden in
        // both cases.
        if (TextUtils.isEmpty(details.getSides())) {
            providerText.setVisibility(View.GONE);
        } else {
            providerText.setText(details.getSides());
        }
        // Asks for the options menu to be rebuilt now that job details are known.
        invalidateOptionsMenu();
    }

    /**
     * Used when no line number can be read: shows the provider id as text in a dialog that closes
     * on an outside tap, instead of opening the dialer. Needs _siteDetails to be set.
     */
    private void showDialog() {
        Dialog builder = new Dialog(this);
        builder.setTitle(R.string.SDE_CALL);
        builder.setContentView(R.layout.message_dialog);
        TextView msgText = (TextView) builder.findViewById(R.id.message);
        msgText.setText(_siteDetails.getProviderId());
        builder.setCanceledOnTouchOutside(true);
        builder.show();
    }

    @Override
    public void onTaskStart() {
        if (!destroyed) {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onTaskFinish() {
        if (!destroyed) {
            setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onCallFailed(CallFailure fail) {
        // The error dialog is shown only while the activity is alive; the site name is cleared
        // either way.
        if (!destroyed) {
            ErrorDialogs.showErrorDialog(this, fail);
        }
        // The site name view is only bound once site details have been shown
        if (_siteName != null) {
            _siteName.setText("");
        }
    }

    @Override
    public void onPublicJobDetailsRetrieved(JobDetails details) {
        // Results arriving after destroy are dropped entirely, including the follow-up site fetch.
        if (!destroyed) {
            _jobDetails = details;
            // Without a site id from the intent, the job's title value is used as the site id for
            // the lookup.
            if (!siteDetailsFetched) {
                retrieveSiteDetails(_jobDetails.getTitle());
            }
            showJobDetails(_jobDetails);
        }
    }

    /**
     * Stores the listing before showing it because showSiteDetails reads _siteDetails for the
     * phone check; unlike the job callback, it does not check destroyed.
     */
    @Override
    public void onSiteDetailsRetrieved(SiteListing details) {
        _siteDetails = details;
        showSiteDetails(_siteDetails);
    }

    /**
     * Handles the two icons that showSiteDetails makes clickable; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.directions:
                // valmeLix is true when the stored string contains the SDE_VALMELIX text, and it
                // is passed on to buildDirectionsIntent.
                boolean valmeLix = AppStorage.getVersionName(AppStorage.getPackageInfo(PublicJobDetailsActivity.this))
                        .contains(getString(R.string.SDE_VALMELIX));
                // Refreshes the helper's last known position so the directions run from the
                // device's current location to the site coordinates.
                siteHelper.updateLastKnownLocation();

                LockSmithWrapper.startActivityCompat(PublicJobDetailsActivity.this,
                        AppServices.buildDirectionsIntent(siteHelper.getLatitude(), siteHelper
                                        .getLongitude(),
                                _siteDetails.getSiteInfo().getLatitude(), _siteDetails
                                        .getSiteInfo().getLongitude(), valmeLix));
                break;
            case R.id.phoneSite:
                // With CALL_PHONE held, a readable line number opens the dialer on tel: plus the
                // provider id; otherwise the number is only shown in a dialog. Without the
                // permission it is requested with code PHONE, and the flow continues in
                // onRequestPermissionsResult.
                if (!PermissionUtils.isPermissionMissing(this, Manifest.permission.CALL_PHONE)) {

                    TelephonyManager telephonyManager = (TelephonyManager) LockSmithWrapper.getSystemServiceCompat(PublicJobDetailsActivity.this,
                            Context.TELEPHONY_SERVICE);
                    if (ActivityUtils.readLine1Number(telephonyManager) != null) {
                        FPIntent callIntent = new FPIntent(Intent.ACTION_DIAL);
                        FPIntent.setDataUri(callIntent, Uri.parse("tel:" + _siteDetails.getProviderId()));
                        LockSmithWrapper.startActivityCompat(PublicJobDetailsActivity.this,callIntent);
                    } else {
                        showDialog();
                    }
                } else {
                    PermissionUtils.requestPermission(PublicJobDetailsActivity.this, Manifest.permission.CALL_PHONE, PHONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A grant repeats the phone branch of onClick. For a permanent refusal, the settings dialog
     * appears only from the second time on: the first time just stores the phone_nsa flag in the
     * permission preferences. An empty grantResults counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        SharedPreferences sharedPrefs = AppStorage.getSharedPreferences(this,
                getString(R.string.permission_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        switch (requestCode) {
            case PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) LockSmithWrapper.getSystemServiceCompat(PublicJobDetailsActivity.this,
                            Context.TELEPHONY_SERVICE);
                    if (ActivityUtils.readLine1Number(telephonyManager) != null) {
                        FPIntent callIntent = new FPIntent(Intent.ACTION_DIAL);
                        FPIntent.setDataUri(callIntent, Uri.parse("tel:" + _siteDetails.getProviderId()));
                        LockSmithWrapper.startActivityCompat(PublicJobDetailsActivity.this,callIntent);
                    } else {
                        showDialog();
                    }
                } else {
                    if (PermissionUtils.isPermanentlyDenied(this, Manifest.permission.CALL_PHONE)) {
                        if (sharedPrefs.getBoolean(getString(R.string.phone_nsa), false)) {
                            PermissionUtils.createSettingsDialog(this,
                                    getString(R.string.SDE_ALLOW_PERMISSION),
                                    getString(R.string.SDE_PRINT_PORTAL_NEEDS, "phone")).show();
                        } else {
                            sharedPrefsEditor.putBoolean(getString(R.string.phone_nsa), true);
                            // commit writes synchronously, so the flag is stored before the method
                            // returns.
                            sharedPrefsEditor.commit();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without a valid key nothing happens, not even the superclass call. For request code 65281,
     * result 1 finishes the activity, results 2 to 4 show the MDM prompt with the returned data
     * string and then finish, and other results are ignored. Any other request code has its output
     * grant revoked before normal handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            if (requestCode == 65281) {
                if (resultCode == 1) {
                    super.finish();
                } else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
                    LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data
                            .getDataString(), resultCode);
                    super.finish();
                }
            } else {
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                guardedOnActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void guardedOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Three outcomes: without a key the activity is created with no state and finished at once;
     * inside the key scope the real create runs and the window is made secure afterwards;
     * otherwise create is deferred by setting pendingCreate and keeping the bundle for a later
     * replay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
            super.onCreate(null);
            super.finish();
        } else if (LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                pendingCreate = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                // A bundle saved after a skipped resume is not passed on to initContent.
                if (saveInProgress) {
                    savedInstanceState = null;
                }
                initContent(savedInstanceState);

                LockSmithWrapper.applySecureFlag(getWindow());
            } finally {
                // exitScope runs in finally so it pairs with enterScope even if initContent
                // throws.
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            pendingCreate = true;
            savedState = savedInstanceState;
        }
    }

    /**
     * The guarded branch is taken only when a key is held and create actually ran.
     */
    @Override
    protected void onDestroy() {

        // destroyed is also set after a destroy with no key or a still-pending create, so task
        // callbacks that arrive later leave the activity alone.
        if (!LockSmithWrapper.hasValidKey || pendingCreate) {
            super.onDestroy();
            destroyed = true;
        } else {
            guardedOnDestroy();
        }

    }

    /**
     * When the checks pass, any deferred create and start are completed first so the intent
     * reaches a created and started activity. Otherwise the intent is kept in pendingIntent for
     * onResume and is also passed to the superclass now.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {
            try {
                pendingIntent = null;
                LockSmithWrapper.invokeApplicationOnCreate();

                if (pendingCreate) {
                    pendingCreate = false;

                    if (hasPersistedState) {
                        LockSmithWrapper.callOnCreate(this, savedState,
                                (PersistableBundle) savedPersistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedState,
                                (PersistableBundle) savedPersistentState);
                    } else {
                        initContent(savedState);
                        guardedOnPostCreate(savedState);
                    }
                }

                if (pendingStart) {
                    pendingStart = false;
                    guardedOnStart();
                }

                guardedOnNewIntent(intent);
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            pendingIntent = intent;
            super.onNewIntent(intent);
        }
    }

    private void guardedOnNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Marks the prompt state inactive, then pauses; either branch reaches the superclass onPause,
     * and the key scope is exited even if pausing throws.
     */
    @Override
    protected void onPause() {
        LockSmithWrapper.updatePromptState(false);
        try {
            if (resumed) {
                super.onPause();
            } else {
                guardedOnPause();
            }
        } finally {
            LockSmithHelper.KeyManager.exitScope();
        }
    }

    private void guardedOnPause() {
        super.onPause();
    }

    /**
     * Without a key it finishes, as onCreate does. While create is pending, only the superclass
     * runs; otherwise the guarded path does.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (!LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
        } else if (pendingCreate) {
            super.onPostCreate(savedInstanceState);
        } else {
            guardedOnPostCreate(savedInstanceState);
        }
    }

    private void guardedOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Both branches call the superclass; resumed only picks the path.
     */
    @Override
    protected void onPostResume() {
        if (resumed) {
            super.onPostResume();
        } else {
            guardedOnPostResume();
        }
    }

    private void guardedOnPostResume() {
        super.onPostResume();
    }

    /**
     * Without a key or a passing activity check, only the superclass restart runs. Otherwise a
     * pending create is replayed, and a pending start is run and then stopped, so the superclass
     * sees start and stop in order before onRestart.
     */
    @Override
    protected void onRestart() {

        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            super.onRestart();
            return;
        }

        LockSmithWrapper.invokeApplicationOnCreate();
        try {
            if (pendingCreate) {
                pendingCreate = false;
                if (hasPersistedState) {
                    LockSmithWrapper.callOnCreate(this, savedState,
                            (PersistableBundle) savedPersistentState);
                    LockSmithWrapper.callOnPostCreate(this, savedState,
                            (PersistableBundle) savedPersistentState);
                } else {
                    initContent(savedState);
                    guardedOnPostCreate(savedState);
                }
            }

            if (pendingStart) {
                pendingStart = false;
                guardedOnStart();
                guardedOnStop();
            }

            guardedOnRestart();
        } finally {
            LockSmithHelper.KeyManager.exitScope();
        }
    }

    private void guardedOnRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        guardedOnRestoreInstanceState(savedInstanceState);
    }

    private void guardedOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Skips the guarded work when finishing, with the screen off or when a key check fails, and
     * marks resumed true so later pause, stop and save calls take the plain path. Otherwise it
     * replays a pending create, then a pending start, then a pending intent, in lifecycle order,
     * clears resumed, makes the window secure and resumes.
     */
    @Override
    protected void onResume() {
        if (!isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }

        PowerManager pwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (isFinishing() || !pwrMgr.isScreenOn() || !LockSmithWrapper.hasValidKey
                || !LockSmithHelper.KeyManager.checkActivity(this)) {
            if (!pwrMgr.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }

            resumed = true;
            super.onResume();
            return;
        }

        LockSmithWrapper.invokeApplicationOnCreate();

        if (pendingCreate) {
            pendingCreate = false;

            if (hasPersistedState) {
                LockSmithWrapper.callOnCreate(this, savedState,
                        (PersistableBundle) savedPersistentState);
                LockSmithWrapper.callOnPostCreate(this, savedState,
                        (PersistableBundle) savedPersistentState);
            } else {
                initContent(savedState);
                guardedOnPostCreate(savedState);
            }
        }

        if (pendingStart) {
            pendingStart = false;
            guardedOnStart();
        }

        // The stored intent is delivered once and then cleared, so a later resume does not deliver
        // it again.
        if (pendingIntent != null) {
            guardedOnNewIntent(pendingIntent);
            pendingIntent = null;
        }

        resumed = false;

        // The secure flag is applied again before each full resume, as in onCreate.
        LockSmithWrapper.applySecureFlag(getWindow());

        guardedOnResume();
    }

    private void guardedOnResume() {
        super.onResume();
    }

    /**
     * After a skipped resume, saveInProgress is set and savedState dropped, so a later onCreate
     * ignores its bundle and no deferred replay uses that state; otherwise the flag is cleared.
     * Both paths save through the superclass.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!resumed) {
            saveInProgress = false;
            guardedOnSaveInstanceState(outState);
        } else {
            saveInProgress = true;
            savedState = null;
            super.onSaveInstanceState(outState);
        }
    }

    private void guardedOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inside the key scope it clears pendingStart, replays a pending create, then starts.
     * Otherwise the superclass start still runs and pendingStart is set, so the next passing
     * onResume, onRestart or onNewIntent calls guardedOnStart.
     */
    @Override
    protected void onStart() {
        if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                pendingStart = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (pendingCreate) {
                    pendingCreate = false;
                    if (hasPersistedState) {
                        LockSmithWrapper.callOnCreate(this, savedState,
                                (PersistableBundle) savedPersistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedState,
                                (PersistableBundle) savedPersistentState);
                    } else {
                        initContent(savedState);
                        guardedOnPostCreate(savedState);
                    }
                }
                guardedOnStart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            pendingStart = true;
            super.onStart();
        }
    }

    private void guardedOnStart() {
        super.onStart();
    }

    /**
     * The prompt state goes inactive first, and logs are flushed after the stop whichever branch
     * ran.
     */
    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);

        if (resumed) {
            super.onStop();
        } else {
            guardedOnStop();
        }

        Logger.flushLogs();
    }

    private void guardedOnStop() {
        super.onStop();
    }

    /**
     * Finishes the activity when no key is held; the title change reaches the superclass in every
     * branch.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
        } else if (pendingCreate) {
            super.onTitleChanged(title, color);
        } else {
            guardedOnTitleChanged(title, color);
        }
    }

    private void guardedOnTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    /**
     * Records user activity with the key manager before the superclass handles the interaction.
     */
    @Override
    public void onUserInteraction() {
        LockSmithHelper.KeyManager.noteUserActivity();
        guardedOnUserInteraction();
    }

    private void guardedOnUserInteraction() {
        super.onUserInteraction();
    }
}
