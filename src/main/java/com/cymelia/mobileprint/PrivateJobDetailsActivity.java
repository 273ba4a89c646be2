/*
 * Shows the details of one printed job passed in the launching intent, then looks up that job's
 * printer and fills in its street and city lines. Each lifecycle callback is gated by the
 * LockSmithWrapper key state and the KeyManager scope. When a callback cannot proceed, it calls
 * only the base class and records what it skipped in createPending, startPending, deferredIntent
 * or resumeSkipped. A later callback that gets a key replays the skipped create, post-create,
 * start and new-intent steps in that order before doing its own work. The printer lookup reports
 * back through the TaskCallback methods, which leave the UI alone once destroyed is set.
 */
package com.cymelia.mobileprint;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.jobs.PrintedJob;

import controls.JobCell;

import java.util.List;

/**
 * Implements TaskCallback so that the device list from FavoritesDeviceManager.searchPrinters comes
 * back to this activity.
 */
public class PrivateJobDetailsActivity extends BasicActivity
    implements TaskCallback <List<Device>>
{

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a valid key the result is dropped completely, and not even the base class
        // receives it.
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            // Request code of the LockSmith prompt
            if (requestCode == 65281) {
                // Result code 1 only closes the activity; codes 2, 3 and 4 first show the MDM
                // prompt with the returned data string, then close.
                if (resultCode == 1) {
                    super.finish();
                }
                else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
                    LockSmithWrapper.showMdmPrompt(
                        LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                }
            }
            else {
                // Any other request code goes through revokeOutputGrant before the normal
                // base-class handling.
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                performActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void performActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The base onCreate still runs, with no saved state, before finishing, because Android
        // requires super.onCreate to be called even when the activity is about to close.
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
            super.onCreate(null);
            super.finish();
        }
        else if (KeyManager.enterScope(this, true)) {
            try {
                // Cleared before creating so that later lifecycle callbacks do not replay creation
                // a second time.
                createPending = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                // If state was last saved while resume was skipped, stateSaved is true and the
                // bundle is ignored, so the activity starts fresh.
                performCreate(stateSaved ? null : savedState);
                LockSmithWrapper.applySecureFlag(this.getWindow());
            } finally {
                // Runs in finally so the scope entered above is always exited, even if
                // performCreate throws.
                KeyManager.exitScope();
            }
        }
        else {
            // No key yet: creation is deferred until a later lifecycle call gets one
            createPending = true;
            savedBundle = savedState;
        }
    }

    private void performCreate(Bundle savedInstanceState) {
        // Android rejects window features once content exists, so this comes before
        // super.onCreate; the progress indicator it enables is what onTaskStart and onTaskFinish
        // toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.SDE_JOB_DETAILS);
        
        // processJobDetails and getPrinterDetails both read _printedJob and jobInfo, so these must
        // be assigned before the two calls below.
        _printedJob = (PrintedJob)this.getIntent()
            .getSerializableExtra("printed_job");
        jobInfo = (JobCell)findViewById(R.id.job_information);

        processJobDetails();
        // The printer's address arrives later through onCallback, or an error through
        // onCallFailed.
        getPrinterDetails();
    }

    @Override
    protected int getChildLayout() {
        return R.layout.private_job_details;
    }

    @Override
    public void onDestroy() {
        // Only a creation that actually ran marks the activity destroyed; in the other case the
        // base runs alone and destroyed stays false.
        if (LockSmithWrapper.hasValidKey && !createPending) {
            performDestroy();
        }
        else {
            super.onDestroy();
        }
    }

    private void performDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Fills the job cell from the job: the name on top, an icon chosen by file type, the printer
     * label and device name in the middle, the formatted submission date at the bottom, and the
     * status.
     */
    private void processJobDetails() {
        jobInfo.setTopText(_printedJob.getName());
        String fileType = _printedJob.getFileType();
        jobInfo.setFileIcon(fileType);
        // The localized printer label and the device name are joined by one space, for example
        // label "Printer:" and device "Floor2" give "Printer: Floor2".
        String deviceDisplay = getString(R.string.SDE_PRINTER_NAME)
            + " " + _printedJob.getDeviceName();
        jobInfo.setMiddleText(deviceDisplay);
        String formattedSubmissionDate = AppServices.formatDate(
            _printedJob.getSubmissionDate());
        jobInfo.getBottomText().setText(formattedSubmissionDate);

        jobInfo.setStatusString(_printedJob.getStatus());
    }

    private void getPrinterDetails() {
        FavoritesDeviceManager deviceManager = new FavoritesDeviceManager(
            _appState.getRestService(), this.getDbHelper());
        // The job's device name is the search term, and this activity receives the outcome.
        deviceManager.searchPrinters(_printedJob.getDeviceName(), this);
    }

    private void updatePrinterAddress(Device device) {
        // A null device leaves both address views as they are.
        if (device != null) {
            setStreet(device.getStreetAddress1());
            setCityStateCode(
                device.getCity(), device.getStateProvince(), device.getPostalCode());
        }
    }

    private void setStreet(String streetAddress) {
        TextView address = (TextView)findViewById(R.id.printerAddress1);
        address.setText(streetAddress);
    }

    private void setCityStateCode(String city, String state, String postalCode) {
        TextView address = (TextView)findViewById(R.id.printerAddress2);
        // The three parts are joined by single spaces, for example "Springfield", "IL" and "62701"
        // give "Springfield IL 62701".
        address.setText(city + " " + state + " " + postalCode);
    }

    private JobCell jobInfo;
    private PrintedJob _printedJob;

    public void onCallback(List<Device> devices) {
        // Only the first matching device is used, and an empty or null list changes nothing.
        if (!destroyed && (devices != null) && !devices.isEmpty()) {
          updatePrinterAddress(devices.get(0));
        }
        // Called on every path so the progress indicator is hidden whether or not an address was
        // shown.
        this.onTaskFinish();
    }

    public void onTaskStart() {
        if (!destroyed) {
          this.setProgressBarIndeterminateVisibility(true);
        }
    }

    public void onTaskFinish() {
        if (!destroyed) {
          this.setProgressBarIndeterminateVisibility(false);
        }
    }

    public void onCallFailed(CallFailure error) {
        // After destroy the error dialog is not shown, but onTaskFinish still runs and does its
        // own destroyed check.
        if (!destroyed) {
          ErrorDialogs.showErrorDialog(this, error);
        }
        this.onTaskFinish();
    }

    /**
     * Does nothing; the address is filled only through onCallback.
     */
    public void onPrintersRetrieved(List<Device> retrievedPrinters) {

    }

    public void onCachedPrintersRetrieved(List<Device> retrievedPrinters) {

    }
    /**
     * Set only by performDestroy and read by the callbacks so they do not touch views after
     * destroy.
     */
    private boolean destroyed;

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike onCreate and onStart this checks the activity with checkActivity rather than
        // entering a scope, yet still exits the scope in finally.
        if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
            try {
                deferredIntent = null;
                LockSmithWrapper.invokeApplicationOnCreate();
                // The skipped creation is replayed first; usePersistable chooses between the
                // LockSmithWrapper calls with persistentState and the local create and post-create
                // with savedBundle.
                if (createPending) {
                    createPending = false;
                    if (usePersistable) {
                        LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) persistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) persistentState);
                    }
                    else {
                        performCreate(savedBundle);
                        performPostCreate(savedBundle);
                    }
                }
                if (startPending) {
                    startPending = false;
                    performStart();
                }
                performNewIntent(intent);
            } finally {
                KeyManager.exitScope();
            }
        }
        else {
            // The intent is kept so that onResume can deliver it through performNewIntent once a
            // key is available.
            deferredIntent = intent;
            super.onNewIntent(intent);
        }
    }

    private void performNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // The prompt state is switched off before pausing, and the scope is exited in finally
        // whichever branch runs.
        LockSmithWrapper.updatePromptState(false);
        try {
            if (resumeSkipped) {
                super.onPause();
            }
            else {
                performPause();
            }
        } finally {
            KeyManager.exitScope();
        }
    }

    private void performPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(final Bundle savedState) {
        if (!LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
        }
        else if (createPending) {
            super.onPostCreate(savedState);
        }
        else {
            performPostCreate(savedState);
        }
    }

    private void performPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);
    }

    @Override
    protected void onPostResume() {
        if (resumeSkipped) {
            super.onPostResume();
        }
        else {
            performPostResume();
        }
    }

    private void performPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();
            try {
                if (createPending) {
                    createPending = false;
                    if (usePersistable) {
                        LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) persistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) persistentState);
                    }
                    else {
                        performCreate(savedBundle);
                        performPostCreate(savedBundle);
                    }
                }
                // A deferred start is paired with a stop here so the start and stop calls stay
                // balanced before the base restart.
                if (startPending) {
                    startPending = false;
                    performStart();
                    performStop();
                }
                performRestart();
            } finally {
                KeyManager.exitScope();
            }
        }
        else {
            super.onRestart();
        }
    }

    private void performRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        performRestoreInstanceState(savedInstanceState);
    }

    private void performRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // A finishing activity does not turn the prompt state back on.
        if (!isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }
        final PowerManager powerManager = (PowerManager)this.getSystemService(
            "power");
        // The full resume runs only when the activity is not finishing, the screen is on, a key is
        // valid and KeyManager accepts this activity; otherwise the resume is marked as skipped.
        if (!isFinishing() && powerManager.isScreenOn() && LockSmithWrapper.hasValidKey
                && KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();
            if (createPending) {
                createPending = false;
                if (usePersistable) {
                    LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) persistentState);
                    LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) persistentState);
                }
                else {
                    performCreate(savedBundle);
                    performPostCreate(savedBundle);
                }
            }
            if (startPending) {
                startPending = false;
                performStart();
            }
            // A deferred intent is delivered once and then cleared, so a later resume does not
            // deliver it again.
            if (deferredIntent != null) {
                performNewIntent(deferredIntent);
                deferredIntent = null;
            }
            // Cleared before resuming so that onPause, onPostResume, onStop and
            // onSaveInstanceState take their perform paths.
            resumeSkipped = false;
            LockSmithWrapper.applySecureFlag(this.getWindow());
            performResume();
        }
        else {
            if (!powerManager.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            resumeSkipped = true;
            super.onResume();
        }
    }

    private void performResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State saved during a skipped resume is marked unusable, and savedBundle is dropped, so
        // the next onCreate starts without it.
        if (resumeSkipped) {
            stateSaved = true;
            savedBundle = null;
            super.onSaveInstanceState(outState);
        }
        else {
            stateSaved = false;
            performSaveInstanceState(outState);
        }
    }

    private void performSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        if (LockSmithWrapper.hasValidKey && KeyManager.enterScope(this, true)) {
            try {
                // Cleared first because this call performs the start itself, after any deferred
                // creation.
                startPending = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (createPending) {
                    createPending = false;
                    if (usePersistable) {
                        LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) persistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) persistentState);
                    }
                    else {
                        performCreate(savedBundle);
                        performPostCreate(savedBundle);
                    }
                }
                performStart();
            } finally {
                KeyManager.exitScope();
            }
        }
        else {
            // Recorded so that onRestart, onNewIntent or onResume replays the start once a key is
            // available.
            startPending = true;
            super.onStart();
        }
    }

    private void performStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (resumeSkipped) {
            super.onStop();
        }
        else {
            performStop();
        }
        // Logs are flushed after every stop, on either branch.
        Logger.flushLogs();
    }

    private void performStop() {
        super.onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        // With no valid key the title change still reaches the base class, and then the activity
        // closes.
        if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
        }
        else if (createPending) {
            super.onTitleChanged(title, color);
        }
        else {
            performTitleChanged(title, color);
        }
    }

    private void performTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction() {
        // User activity is reported to KeyManager before the base class handles the interaction.
        KeyManager.noteUserActivity();
        performUserInteraction();
    }

    private void performUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Intent received while no key was available, held until onResume delivers it.
     */
    private transient Intent deferredIntent;

    /**
     * True while the last onResume took the skipped path; onPause, onPostResume, onStop and
     * onSaveInstanceState read it.
     */
    private transient boolean resumeSkipped;

    /**
     * Saved state kept for a deferred create; cleared by onSaveInstanceState when resume was
     * skipped.
     */
    private transient Bundle savedBundle;

    /**
     * Passed as a PersistableBundle to the LockSmithWrapper create calls when usePersistable is
     * set.
     */
    private transient Object persistentState;

    /**
     * True while onCreate's work has been deferred; the first callback that gets a key replays it.
     */
    private transient boolean createPending;

    /**
     * Tells onCreate to ignore the incoming saved state because it was saved during a skipped
     * resume.
     */
    private transient boolean stateSaved;

    /**
     * True while onStart's work has been deferred for a later callback to replay.
     */
    private transient boolean startPending;

    /**
     * Chooses the LockSmithWrapper create path with persistentState over performCreate when
     * deferred creation is replayed.
     */
    private transient boolean usePersistable;
}
