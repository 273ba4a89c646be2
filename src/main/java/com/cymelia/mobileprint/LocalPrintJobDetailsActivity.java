/*
 * Shows one printed job's name, file type, printer, submission date and status, then fills in the
 * printer's street address from a discovery lookup. The job comes from the printed_job intent
 * extra and is drawn into a JobCell by processJobDetails; performCreate then asks the discovery
 * manager for that device's details and shows the spinner. LocalHandler is attached to the manager
 * in performResume and detached in performPause, and turns each reply into an address update, a
 * failure dialog or an unsupported-device message. Lifecycle callbacks go through the same key
 * gate as the history activity: each one runs its perform* step or calls plain super and records
 * the deferral in the transient flags, and a later passing callback replays the owed steps in
 * order.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.ActivityUtils;

import controls.JobCell;

public class LocalPrintJobDetailsActivity
  extends BasicActivity
{
  /**
   * The JobCell view that shows the job; set in performCreate and filled by processJobDetails.
   */
  private JobCell jobInfo;
  /**
   * Created in performCreate and used by performResume and performPause, so those must only run
   * after the real create has run.
   */
  private DiscoveryManager manager;
  private PrintedJob _printedJob;
  /**
   * Receives the discovery replies; attached only between performResume and performPause.
   */
  private LocalHandler printerHandler;
  
  // Lifecycle calls are deferred while the key is not available and replayed once it is.
  private transient Intent pendingIntent;
  /**
   * Set when onResume took the plain super path; it also stops performPause from touching manager
   * when performResume did not run.
   */
  private transient boolean resumeSkipped;
  /**
   * True while the real create work, including the discovery lookup, is still owed because
   * onCreate could not enter the key scope.
   */
  private transient boolean pendingCreate;
  private transient boolean pendingStart;
  /**
   * When set by onSaveInstanceState, onCreate passes null state to performCreate.
   */
  private transient boolean restoringState;
  /**
   * Selects the replay path through LockSmithWrapper.callOnCreate and callOnPostCreate with
   * persistentState.
   */
  private transient boolean pendingPersistentRestore;
  private transient Bundle savedBundle;
  private transient Object persistentState;
  
  /**
   * The window feature must be requested before super.onCreate; the spinner shown at the end stays
   * until LocalHandler receives any reply.
   */
  private void performCreate(Bundle paramBundle)
  {
    // 5 = indeterminate progress window feature
    requestWindowFeature(5);
    super.onCreate(paramBundle);
    getActionBar().setTitle(R.string.SDE_JOB_DETAILS);
    // Requires a PrintedJob under printed_job in the intent, because processJobDetails reads it at
    // once.
    this._printedJob = ((PrintedJob)getIntent().getSerializableExtra("printed_job"));
    this.jobInfo = ((JobCell)findViewById(R.id.job_information));
    processJobDetails();
    this.printerHandler = new LocalHandler();
    this.manager = ActivityUtils.getDiscoveryManager(this);
    // The lookup starts here, but printerHandler is attached only in performResume.
    this.manager.getPrinterInfo(this._printedJob.getDeviceId());
    setProgressBarIndeterminateVisibility(true);
  }
  
  @Override
  protected int getChildLayout()
  {
    return R.layout.private_job_details;
  }
  
  /**
   * Attaches the handler after super.onResume; performPause detaches it, so the two are expected
   * to run in pairs.
   */
  private void performResume()
  {
    super.onResume();
    this.manager.AddCallbackHandler(this.printerHandler);
  }
  
  private void performPause()
  {
    super.onPause();
    this.manager.RemoveCallbackHandler(this.printerHandler);
  }
  
  /**
   * Fills the job cell with the printed job's details.
   */
  private void processJobDetails()
  {
    this.jobInfo.setTopText(this._printedJob.getName());
    String fileType = this._printedJob.getFileType();
    this.jobInfo.setFileIcon(fileType);
    // The middle line reads the printer-name label, a space, then the device name.
    this.jobInfo.setMiddleText(getString(R.string.SDE_PRINTER_NAME) + " " + this._printedJob.getDeviceName());
    TextView bottomText = this.jobInfo.getBottomText();
    bottomText.setText(AppServices.formatDate(this._printedJob.getSubmissionDate()));
    // An unknown or unparsable status leaves a null status string.
    this.jobInfo.setStatusString(getStatusString(this._printedJob.getStatus()));
  }
  
  /**
   * Maps a numeric job status code to its display text; null if the code is unknown or not a number.
   */
  private String getStatusString(String jobStatus)
  {
    String str = null;
    int status;
    try
    {
      status = Integer.parseInt(jobStatus);
      switch (status)
      {
      case 1108:
        str = getString(R.string.SDE_FAILED);
        break;
      case 1109:
        str = getString(R.string.SDE_PENDING);
        break;
      case 1110:
        str = getString(R.string.SDE_PROCESSING);
        break;
      case 1111:
        str = getString(R.string.SDE_COMPLETED);
        break;
      case 1112:
        str = getString(R.string.SDE_CANCELLED);
        break;
      case 1114:
      case 1120:
      case 1121:
      case 1122:
        str = getString(R.string.SDE_PRINTER_NOT_RESPONDING);
        break;
      default:
        break;
      }
    }
    catch (NumberFormatException ex)
    {
      // Non-numeric text and null both make parseInt throw NumberFormatException, so they also
      // give null.
      return str;
    }
    return str;
  }
  
  private void updatePrinterAddress(LocalDevice device)
  {
    // An empty or null street leaves the address field as it was.
    if (!TextUtils.isEmpty(device.getStreetAddress1()))
    {
      setStreet(device.getStreetAddress1());
    }
  }
  
  private void setStreet(String location)
  {
    ((TextView)findViewById(R.id.printerAddress1)).setText(location);
  }
  
  private void performActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  private void performDestroy()
  {
    super.onDestroy();
  }
  
  private void performNewIntent(Intent paramIntent)
  {
    super.onNewIntent(paramIntent);
  }
  
  private void performPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
  }
  
  private void performPostResume()
  {
    super.onPostResume();
  }
  
  private void performRestart()
  {
    super.onRestart();
  }
  
  private void performRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  private void performSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
  }
  
  private void performStart()
  {
    super.onStart();
  }
  
  private void performStop()
  {
    super.onStop();
  }
  
  private void performTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    super.onTitleChanged(paramCharSequence, paramInt);
  }
  
  private void performUserInteraction()
  {
    super.onUserInteraction();
  }
  
  /**
   * Without a valid key the result is dropped and super is not called. Request code 65281 is
   * handled here: result 1 finishes, results 2 to 4 show the MDM prompt with the intent's data
   * string and then finish, and other results are ignored. All other codes pass through
   * revokeOutputGrant before normal delivery.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (!LockSmithWrapper.hasValidKey) {
      return;
    }
    LockSmithWrapper.updatePromptState(true);
    if (paramInt1 == 65281)
    {
      if (paramInt2 == 1) {
        super.finish();
      } else if ((paramInt2 == 2) || (paramInt2 == 3) || (paramInt2 == 4)) {
        LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, paramIntent.getDataString(), paramInt2);
        super.finish();
      }
    }
    else
    {
      LockSmithWrapper.revokeOutputGrant(this, paramInt1, paramInt2, paramIntent);
      performActivityResult(paramInt1, paramInt2, paramIntent);
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // super.onCreate must still be called before finishing, so the blocked path passes null state.
    if (!LockSmithWrapper.ensureKeyOrBlock(this))
    {
      super.onCreate(null);
      super.finish();
      return;
    }
    // Runs the real create inside the key scope, exiting it in finally; otherwise the bundle is
    // kept so a later passing callback can replay create with it.
    if (KeyManager.enterScope(this, true))
    {
      try
      {
        this.pendingCreate = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        performCreate(this.restoringState ? null : paramBundle);
        LockSmithWrapper.applySecureFlag(getWindow());
      }
      finally
      {
        KeyManager.exitScope();
      }
    }
    else
    {
      this.pendingCreate = true;
      this.savedBundle = paramBundle;
    }
  }
  
  @Override
  protected void onDestroy()
  {
    // performDestroy runs only when the real create ran and the key is still valid.
    if (LockSmithWrapper.hasValidKey && !this.pendingCreate) {
      performDestroy();
    } else {
      super.onDestroy();
    }
  }
  
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    // A blocked intent is stored for onResume to deliver later, while super still runs.
    if ((!LockSmithWrapper.hasValidKey) || (!KeyManager.checkActivity(this)))
    {
      this.pendingIntent = paramIntent;
      super.onNewIntent(paramIntent);
      return;
    }
    try
    {
      this.pendingIntent = null;
      LockSmithWrapper.invokeApplicationOnCreate();
      // Owed steps run in order, create, post-create, then start, before the intent is delivered.
      if (this.pendingCreate)
      {
        this.pendingCreate = false;
        if (this.pendingPersistentRestore)
        {
          LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
          LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
        }
        else
        {
          performCreate(this.savedBundle);
          performPostCreate(this.savedBundle);
        }
      }
      if (this.pendingStart)
      {
        this.pendingStart = false;
        performStart();
      }
      performNewIntent(paramIntent);
    }
    finally
    {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onPause()
  {
    LockSmithWrapper.updatePromptState(false);
    try
    {
      // When resume was skipped, performPause is avoided because it would detach a handler that
      // was never attached and might use a manager that create never set.
      if (this.resumeSkipped) {
        super.onPause();
      } else {
        performPause();
      }
    }
    finally
    {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onPostCreate(Bundle paramBundle)
  {
    if (!LockSmithWrapper.hasValidKey)
    {
      super.onPostCreate(null);
      super.finish();
      return;
    }
    // While create is owed, plain super keeps post-create work ahead of nothing; the replay later
    // calls performPostCreate itself.
    if (this.pendingCreate) {
      super.onPostCreate(paramBundle);
    } else {
      performPostCreate(paramBundle);
    }
  }
  
  @Override
  protected void onPostResume()
  {
    if (this.resumeSkipped) {
      super.onPostResume();
    } else {
      performPostResume();
    }
  }
  
  @Override
  protected void onRestart()
  {
    if ((!LockSmithWrapper.hasValidKey) || (!KeyManager.checkActivity(this)))
    {
      super.onRestart();
      return;
    }
    LockSmithWrapper.invokeApplicationOnCreate();
    try
    {
      if (this.pendingCreate)
      {
        this.pendingCreate = false;
        if (this.pendingPersistentRestore)
        {
          LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
          LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
        }
        else
        {
          performCreate(this.savedBundle);
          performPostCreate(this.savedBundle);
        }
      }
      // The owed start is closed with a stop because onStart follows onRestart and will run
      // performStart again.
      if (this.pendingStart)
      {
        this.pendingStart = false;
        performStart();
        performStop();
      }
      performRestart();
    }
    finally
    {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    performRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    if (!isFinishing()) {
      LockSmithWrapper.updatePromptState(true);
    }
    PowerManager powerManager = (PowerManager)getSystemService("power");
    // All four conditions must hold for the real resume; otherwise only super runs and
    // resumeSkipped is set.
    if (!isFinishing() && powerManager.isScreenOn() && LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this))
    {
      LockSmithWrapper.invokeApplicationOnCreate();
      if (this.pendingCreate)
      {
        this.pendingCreate = false;
        if (this.pendingPersistentRestore)
        {
          LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
          LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
        }
        else
        {
          performCreate(this.savedBundle);
          performPostCreate(this.savedBundle);
        }
      }
      if (this.pendingStart)
      {
        this.pendingStart = false;
        performStart();
      }
      // The intent held back by onNewIntent is delivered once, after create and start, then
      // cleared.
      if (this.pendingIntent != null) {
        performNewIntent(this.pendingIntent);
        this.pendingIntent = null;
      }
      // Cleared before performResume so the next pause, post-resume and stop take their real
      // paths.
      this.resumeSkipped = false;
      LockSmithWrapper.applySecureFlag(getWindow());
      performResume();
    }
    else
    {
      if (!powerManager.isScreenOn()) {
        Logger.d("LockSmithWrapper", "screen off .. skip on resume");
      }
      this.resumeSkipped = true;
      super.onResume();
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    // Marks state saved while resume was skipped so the next onCreate ignores it, and drops the
    // kept bundle.
    if (this.resumeSkipped)
    {
      this.restoringState = true;
      this.savedBundle = null;
      super.onSaveInstanceState(paramBundle);
    }
    else
    {
      this.restoringState = false;
      performSaveInstanceState(paramBundle);
    }
  }
  
  @Override
  protected void onStart()
  {
    // This gate enters the scope itself and exits it in finally, while onRestart and onNewIntent
    // only check the activity.
    if ((!LockSmithWrapper.hasValidKey) || (!KeyManager.enterScope(this, true)))
    {
      this.pendingStart = true;
      super.onStart();
      return;
    }
    try
    {
      this.pendingStart = false;
      LockSmithWrapper.invokeApplicationOnCreate();
      if (this.pendingCreate)
      {
        this.pendingCreate = false;
        if (this.pendingPersistentRestore)
        {
          LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
          LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle)this.persistentState);
        }
        else
        {
          performCreate(this.savedBundle);
          performPostCreate(this.savedBundle);
        }
      }
      performStart();
    }
    finally
    {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onStop()
  {
    LockSmithWrapper.updatePromptState(false);
    if (this.resumeSkipped) {
      super.onStop();
    } else {
      performStop();
    }
    // Logs are flushed after every stop, whichever path ran.
    Logger.flushLogs();
  }
  
  @Override
  protected void onTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    if (!LockSmithWrapper.hasValidKey)
    {
      super.onTitleChanged(paramCharSequence, paramInt);
      super.finish();
      return;
    }
    if (this.pendingCreate) {
      super.onTitleChanged(paramCharSequence, paramInt);
    } else {
      performTitleChanged(paramCharSequence, paramInt);
    }
  }
  
  @Override
  public void onUserInteraction()
  {
    // User activity is recorded before forwarding, with no key check.
    KeyManager.noteUserActivity();
    performUserInteraction();
  }
  
  /**
   * Turns discovery replies into UI updates on the handler's thread, using the outer activity's
   * views and dialogs.
   */
  private class LocalHandler
    extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      // getData never returns null, so the bundle reads below do not need a null check.
      Bundle bundle = msg.getData();
      // Any reply, including codes not handled below, hides the spinner started in performCreate.
      LocalPrintJobDetailsActivity.this.setProgressBarIndeterminateVisibility(false);
      switch (msg.what)
      {
      case 2001:
        AppServices.showMessageDialog(LocalPrintJobDetailsActivity.this,
            LocalPrintJobDetailsActivity.this.getResources().getString(R.string.SDE_DISCOVERY_FAILED));
        break;
      case 2003:
      {
        XeroxPrinterInfo info = (XeroxPrinterInfo)FPIntent.getExtra(bundle, "printer_capability");
        // Wraps the printer info from the printed_job lookup so its street address can be shown.
        LocalDevice device = new LocalDevice(info);
        LocalPrintJobDetailsActivity.this.updatePrinterAddress(device);
        break;
      }
      case 2007:
        // The unsupported-device message appears only when the reply names a non-empty deviceid.
        if (!TextUtils.isEmpty(bundle.getString("deviceid")))
        {
          AppServices.showMessage(LocalPrintJobDetailsActivity.this,
              LocalPrintJobDetailsActivity.this.getResources().getString(R.string.SDE_UN_SUPPORTED_DEVICE));
        }
        break;
      default:
        break;
      }
    }
  }
}
