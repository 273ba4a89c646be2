/*
 * Shows one printed job's details: name, file icon, printer, submission date and status. For jobs
 * that are not local, it also looks up the printer to fill in its street and city lines. Most
 * lifecycle overrides first check the LockSmith key state. When the key is valid and the scope can
 * be entered, they run the private baseOn* body; otherwise they call the framework's super method
 * and record what was skipped in pendingCreate, pendingStart, pendingIntent and savedState.
 * onStart, onResume, onRestart and onNewIntent replay deferred creation and start in lifecycle
 * order before their own work, and the printer search reports back through the TaskCallback
 * methods.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.jobs.PrintedJob;

import controls.JobCell;

import java.util.List;

public class PrintedJobDetailsActivity extends BasicActivity implements TaskCallback<List<Device>>
{
    public static String TAG = FPReflect.getSimpleName(PrintedJobDetailsActivity.class);

    // lifecycle state held back until the LockSmith key check passes
    private transient Intent pendingIntent;
    /**
     * Set by onResume when the guarded path was not taken; while true, onSaveInstanceState,
     * onPause, onStop and onPostResume call only the framework methods, so base bodies stay paired
     * with a base onResume.
     */
    private transient boolean bypassLocksmith;
    /**
     * True when onCreate could not enter the key scope; whichever of onStart, onResume, onRestart
     * or onNewIntent first runs the guarded path replays creation and clears it.
     */
    private transient boolean pendingCreate;
    private transient boolean pendingStart;
    /**
     * Set when state was saved during a bypassed resume, so the next onCreate passes null rather
     * than that bundle to baseOnCreate.
     */
    private transient boolean stateDiscarded;
    /**
     * Chooses the replay route: when true, deferred creation goes through callOnCreate and
     * callOnPostCreate with savedPersistentState cast to PersistableBundle, otherwise through
     * baseOnCreate and baseOnPostCreate.
     */
    private transient boolean hasPersistableState;
    private transient Bundle savedState;
    private transient Object savedPersistentState;

    private JobCell jobInfo;
    private PrintedJob _printedJob;
    /**
     * Set only after base destruction; the asynchronous printer callbacks check it so they never
     * touch views of a destroyed screen.
     */
    private boolean isDestroyed;
    /**
     * Decides whether the status is mapped from a numeric code or shown as received, and whether a
     * printer lookup is started.
     */
    private boolean isLocalJob;

    /**
     * These helpers let the private bodies reach the superclass implementation, so both the
     * guarded path and the fallback path end in BasicActivity.
     */
    private void baseOnActivityResult(int requestCode, int resultCode, Intent data)
    { super.onActivityResult(requestCode, resultCode, data); }
    private void baseOnNewIntent(Intent intent)
    { super.onNewIntent(intent); }
    private void baseOnPause()
    { super.onPause(); }
    private void baseOnPostCreate(Bundle savedInstanceState)
    { super.onPostCreate(savedInstanceState); }
    private void baseOnPostResume()
    { super.onPostResume(); }
    private void baseOnRestart()
    { super.onRestart(); }
    private void baseOnRestoreInstanceState(Bundle savedInstanceState)
    { super.onRestoreInstanceState(savedInstanceState); }
    private void baseOnResume()
    { super.onResume(); }
    private void baseOnSaveInstanceState(Bundle outState)
    { super.onSaveInstanceState(outState); }
    private void baseOnStart()
    { super.onStart(); }
    private void baseOnStop()
    { super.onStop(); }
    private void baseOnTitleChanged(CharSequence title, int color)
    { super.onTitleChanged(title, color); }
    private void baseOnUserInteraction()
    { super.onUserInteraction(); }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Without a key the framework onCreate still runs, because Android requires every onCreate
        // to call through to super; the activity then finishes without building the job view.
        if (!com.valmelix.locksmith.LockSmithWrapper.ensureKeyOrBlock(this)) {
            super.onCreate(null);
            super.finish();
            return;
        }
        // exitScope sits in finally so the scope entered here is left even if creation throws.
        if (com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true))
            try {
                pendingCreate = false;
                com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
                baseOnCreate(stateDiscarded ? null : savedInstanceState);
                com.valmelix.locksmith.LockSmithWrapper.applySecureFlag(this.getWindow());
            } finally { com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope(); }
        else {
            // Creation is deferred: the bundle is kept so a later callback can replay baseOnCreate
            // with it.
            pendingCreate = true;
            savedState = savedInstanceState;
        }
    }

    @Override
    protected void onDestroy() {
        // Base destruction, which sets isDestroyed, runs only when base creation actually happened
        // under a valid key.
        if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && !pendingCreate) baseOnDestroy();
        else super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        baseOnRestoreInstanceState(savedInstanceState); }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        if (!com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
            return;
        }
        // If creation is still deferred, the views do not exist yet, so base post-creation waits
        // for the replay.
        if (pendingCreate) super.onPostCreate(savedInstanceState);
        else baseOnPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Replays deferred creation first so the order create, post-create, start holds; when the
        // scope is unavailable, start is only marked pending.
        if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true))
            try {
                pendingStart = false;
                com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
                if (pendingCreate) {
                    pendingCreate = false;
                    if (hasPersistableState) {
                        com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                        com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                    } else {
                        baseOnCreate(savedState);
                        baseOnPostCreate(savedState);
                    }
                }
                baseOnStart();
            } finally { com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope(); }
        else {
            pendingStart = true;
            super.onStart();
        }
    }

    @Override
    protected void onResume() {
        // Prompt state is switched on only for a screen that is not finishing; onPause and onStop
        // switch it off again.
        if (!this.isFinishing()) com.valmelix.locksmith.LockSmithWrapper.updatePromptState(true);
        android.os.PowerManager powerManager = (android.os.PowerManager)getSystemService(android.content.Context.POWER_SERVICE);
        // The full resume needs the screen on, a valid key and checkActivity to pass. Deferred
        // create, start and intent are then delivered in that order before baseOnResume.
        if (!this.isFinishing() && powerManager.isScreenOn() && com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
            com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
            if (pendingCreate) {
                pendingCreate = false;
                if (hasPersistableState) {
                    com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                    com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                } else {
                    baseOnCreate(savedState);
                    baseOnPostCreate(savedState);
                }
            }
            if (pendingStart) {
                pendingStart = false;
                baseOnStart();
            }
            if (pendingIntent != null) {
                baseOnNewIntent(pendingIntent);
                pendingIntent = null;
            }
            // Clearing the flag routes the matching pause, stop, save and post-resume calls to the
            // base bodies.
            bypassLocksmith = false;
            com.valmelix.locksmith.LockSmithWrapper.applySecureFlag(this.getWindow());
            baseOnResume();
        } else {
            if (!powerManager.isScreenOn())
                com.valmelix.logger.Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            // Marking the bypass keeps later pause and stop calls on the framework methods,
            // because the base resume never ran.
            bypassLocksmith = true;
            super.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        // State saved while bypassed is not used: the framework still saves into outState, but
        // stateDiscarded makes the next onCreate ignore it.
        if (bypassLocksmith) {
            stateDiscarded = true;
            savedState = null;
            super.onSaveInstanceState(outState);
        } else {
            stateDiscarded = false;
            baseOnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onPause() {
        com.valmelix.locksmith.LockSmithWrapper.updatePromptState(false);
        try {
            // exitScope runs in finally on every pause, whichever path was taken.
            if (bypassLocksmith) super.onPause();
            else baseOnPause();
        } finally { com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope(); }
    }

    @Override
    protected void onStop() {
        com.valmelix.locksmith.LockSmithWrapper.updatePromptState(false);
        if (bypassLocksmith) super.onStop();
        else baseOnStop();
        // Logs are flushed after each stop, once both paths have finished.
        com.valmelix.logger.Logger.flushLogs();
    }

    @Override
    protected void onRestart() {
        // Deferred creation is replayed before restart so baseOnRestart never runs on an uncreated
        // screen.
        if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
            com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
            try {
                if (pendingCreate) {
                    pendingCreate = false;
                    if (hasPersistableState) {
                        com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                        com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                    } else {
                        baseOnCreate(savedState);
                        baseOnPostCreate(savedState);
                    }
                }
                // A deferred start is followed at once by a stop, so the base sees a start/stop
                // pair before its restart.
                if (pendingStart) {
                    pendingStart = false;
                    baseOnStart();
                    baseOnStop();
                }
                baseOnRestart();
            } finally { com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope(); }
        } else super.onRestart();
    }

    @Override
    protected void onPostResume() {
        if (bypassLocksmith) super.onPostResume();
        else baseOnPostResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
            com.valmelix.locksmith.LockSmithWrapper.updatePromptState(true);
            // Results for this request code are consumed here and never reach the base: resultCode
            // 1 finishes, while 2, 3 and 4 show the MDM prompt with the result's data string and
            // then finish.
            if (requestCode == 65281) {
                if (resultCode == 1)
                    super.finish();
                else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
                    com.valmelix.locksmith.LockSmithWrapper.showMdmPrompt(com.valmelix.locksmith.LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                }
            } else {
                // Every other result first passes through revokeOutputGrant and then reaches the
                // base handler.
                com.valmelix.locksmith.LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                baseOnActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // Deferred create and start are replayed before the intent so baseOnNewIntent sees a
        // created, started screen.
        if (com.valmelix.locksmith.LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
            try {
                pendingIntent = null;
                com.valmelix.locksmith.LockSmithWrapper.invokeApplicationOnCreate();
                if (pendingCreate) {
                    pendingCreate = false;
                    if (hasPersistableState) {
                        com.valmelix.locksmith.LockSmithWrapper.callOnCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                        com.valmelix.locksmith.LockSmithWrapper.callOnPostCreate(this,savedState, (android.os.PersistableBundle)savedPersistentState);
                    } else {
                        baseOnCreate(savedState);
                        baseOnPostCreate(savedState);
                    }
                }
                if (pendingStart) {
                    pendingStart = false;
                    baseOnStart();
                }
                baseOnNewIntent(intent);
            } finally { com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope(); }
        } else {
            // Only the latest intent is kept; onResume delivers it on its guarded path and then
            // clears it.
            pendingIntent = intent;
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (!com.valmelix.locksmith.LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
            return;
        }
        // While creation is deferred, title changes reach only the framework, because the base
        // views are not built.
        if (pendingCreate) super.onTitleChanged(title, color);
        else baseOnTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction() {
        // Every interaction is recorded with the key manager before the base handler runs.
        com.valmelix.locksmith.LockSmithHelper.KeyManager.noteUserActivity();
        baseOnUserInteraction();
    }

        @Override
    protected int getChildLayout() {
        // Content layout for this screen; baseOnCreate looks up R.id.job_information in it.
        return R.layout.private_job_details;
    }
    /**
     * Creates the activity and loads the job details
     */
    private void baseOnCreate(android.os.Bundle savedInstanceState)
    {
        //
        // to show indeterminate progress bar
        //
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // must be before super.onCreate()

        // The window feature request above has to come before this call, as its own comment
        // states.
        super.onCreate(savedInstanceState);

        // The "printed_job" extra must be present, since processJobDetails reads from it without a
        // null check.
        _printedJob = (PrintedJob) getIntent().getSerializableExtra("printed_job");

        // Compared by reference: true only when the extra is that same ListFilter.Local object. A
        // missing extra gives false, so the job is treated as non-local and a printer lookup
        // starts.
        isLocalJob = getIntent().getSerializableExtra("job_type") == AppServices.ListFilter.Local;

        jobInfo = (JobCell)findViewById(R.id.job_information);

        // Runs after _printedJob, isLocalJob and jobInfo are set, since it reads all three.
        processJobDetails();

        // Set the title
        getActionBar().setTitle(R.string.SDE_JOB_DETAILS);
    }

    /**
     * Event handler
     */
    private void baseOnDestroy()
    {
        super.onDestroy();

        // Set after the framework teardown; callbacks arriving later find it true and skip UI
        // work.
        isDestroyed = true;
    }

    /**
     * Populates the details for the selected Print Job item
     */
    private void processJobDetails()
    {
        ///////////////////////////////////////////////////////////////////////
        // Top section of JobCell - for file name and the thubnail image     //
        ///////////////////////////////////////////////////////////////////////

        jobInfo.setTopText(_printedJob.getName());

        // The file type string alone chooses the icon shown in the cell.
        String fileType = _printedJob.getFileType();
        jobInfo.setFileIcon(fileType);

        ///////////////////////////////////////////////////////////////////////
        // Middle section of JobCell - for printer name and job state        //
        ///////////////////////////////////////////////////////////////////////

        jobInfo.setMiddleText(getString(R.string.SDE_PRINTER_NAME) + " " + _printedJob.getDeviceName());

        // The submission date is formatted by AppServices and written directly into the cell's
        // bottom TextView.
        jobInfo.getBottomText().setText(AppServices.formatDate(_printedJob.getSubmissionDate()));

        // Local jobs carry numeric codes mapped by getStatusString; an unknown code yields null as
        // the status string.
        if (isLocalJob)
        {
            jobInfo.setStatusString(getStatusString(_printedJob.getStatus()));
        }
        else // display the status without mapping
        {
            jobInfo.setStatusString(_printedJob.getStatus());
            // Only non-local jobs start the printer search; its results arrive later through
            // onCallback.
            getPrinterDetails();
        }
    }

    // maps a local job status code to its display text, null if unknown
    private String getStatusString(String status)
    {
        // Stays null both for text that is not a number and for numbers without a case below.
        String result = null;

        try
        {
            // For example "1110" parses and maps to SDE_PROCESSING, while "abc" throws
            // NumberFormatException and the method returns null.
            int targetCode = Integer.parseInt(status);

            switch (targetCode)
            {
                case 1108:
                    result = getString(R.string.SDE_FAILED);
                    break;
                case 1109:
                    result = getString(R.string.SDE_PENDING);
                    break;
                case 1110:
                    result = getString(R.string.SDE_PROCESSING);
                    break;
                case 1111:
                    result = getString(R.string.SDE_COMPLETED);
                    break;
                case 1112:
                    result = getString(R.string.SDE_CANCELLED);
                    break;
                // 1114, 1120, 1121 and 1122 all give the same printer-not-responding text.
                case 1114:
                    result = getString(R.string.SDE_PRINTER_NOT_RESPONDING);
                    break;
                case 1120:
                case 1121:
                case 1122:
                    result = getString(R.string.SDE_PRINTER_NOT_RESPONDING);
                    break;
                default:
                    break;
            }
        }
        catch (NumberFormatException ex)
        {
            // don't do anything here
        }

        return result;
   }

   private void getPrinterDetails()
   {
       // Each call builds a new manager and passes this activity as the callback for start,
       // finish, result and failure.
       FavoritesDeviceManager fdeviceMan = new FavoritesDeviceManager(_appState.getRestService(), getDbHelper());
       // Printers are searched by the job's device name; onCallback uses only the first match.
       fdeviceMan.searchPrinters(_printedJob.getDeviceName(), this);
   }

   private void updatePrinterAddress(Device device)
   {
       // A null device leaves both address lines as the layout set them.
       if (device != null)
       {
           setStreet(device.getStreetAddress1());
           setCityStateCode(device.getCity(), device.getStateProvince(), device.getPostalCode());
       }
   }

    private void setStreet(String street)
    {
        TextView addr1 = (TextView)findViewById(R.id.printerAddress1);
        addr1.setText(street);
    }

    private void setCityStateCode(String city, String state, String postCode)
    {
        TextView addr2 = (TextView)findViewById(R.id.printerAddress2);
        // Parts are joined with single spaces, so city "A", state "B" and code "C" give "A B C"; a
        // null part is printed as "null".
        addr2.setText(city + " " + state + " " + postCode);
    }

    @Override
    public void onCallback(List<Device> data)
    {
        // Empty or null results and callbacks after destruction leave the address as it is, but
        // onTaskFinish still runs, so the progress indicator is always cleared.
        if (!isDestroyed && data != null && !data.isEmpty())
        {
            updatePrinterAddress(data.get(0));
        }

        onTaskFinish();
    }

    public void onPrintersRetrieved(List<Device> printers)
    {

    }

    @Override
    public void onCachedPrintersRetrieved(List<Device> printers)
    {

    }

    @Override
    public void onTaskStart()
    {
        // The progress indicator exists because baseOnCreate requested
        // FEATURE_INDETERMINATE_PROGRESS; the guard avoids updating a destroyed window.
        if (!isDestroyed)
        {
            // set indeterminate progress bar to visible
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onTaskFinish()
    {
        if (!isDestroyed)
        {
            // set indeterminate progress bar to invisible
            setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onCallFailed(CallFailure error)
    {
        if (!isDestroyed)
        {
            // The error is shown only while the activity is alive, and onTaskFinish below clears
            // the progress indicator either way.
            ErrorDialogs.showErrorDialog(this, error);
        }

        onTaskFinish();
    }
}
