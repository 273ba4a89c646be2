/*
 * Shows the user's print job history as tabs, while most lifecycle callbacks are gated on
 * LockSmithWrapper holding a valid key and KeyManager admitting this activity. Each gated callback
 * either does the real work through a private perform* method that calls super, or calls super
 * directly and records what it skipped in the transient flags. A later onStart, onRestart,
 * onNewIntent or onResume that passes the check replays the skipped create, post-create, start and
 * new-intent steps, in that order, before its own step. isTabEnabled follows the user's cloud
 * status, and initActOnlyIfTabDisabled puts one workplace history fragment straight into the
 * content frame.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.fragments.PublicHistoryFragment;
import com.cymelia.mobileprint.fragments.WorkPlaceHistoryFragment;
import com.cymelia.mobileprint.manager.AppServices;

public class JobStatusActivity
  extends TabHostBasicActivity
{
  /**
   * Reset to zero in performDestroy; nothing else in this class reads or writes it.
   */
  public static int calls = 0;
  
  // Lifecycle calls are deferred while the key is not available and replayed once it is.
  private transient Intent pendingIntent2;
  /**
   * Set when onResume took the plain super path, so that onPause, onPostResume, onStop and
   * onSaveInstanceState also call plain super and never run a real pause or stop without a
   * matching real resume.
   */
  private transient boolean resumeSkipped2;
  /**
   * True while the real create work is still owed because onCreate could not enter the key scope;
   * any later gated callback that passes runs performCreate and performPostCreate first.
   */
  private transient boolean pendingCreate2;
  /**
   * True when onStart called only super; the next passing onResume or onNewIntent runs
   * performStart, and onRestart runs performStart followed by performStop.
   */
  private transient boolean pendingStart2;
  /**
   * Set by onSaveInstanceState when the last resume was skipped; onCreate then hands null to
   * performCreate, so state saved by a never-resumed instance is not restored.
   */
  private transient boolean restoringState2;
  /**
   * Selects the replay path that passes savedBundle and persistentState to
   * LockSmithWrapper.callOnCreate and callOnPostCreate instead of performCreate and
   * performPostCreate.
   */
  private transient boolean pendingPersistentRestore;
  /**
   * Bundle given to a deferred onCreate, kept for the replay; onSaveInstanceState clears it while
   * resume is skipped.
   */
  private transient Bundle savedBundle;
  /**
   * Held as Object and cast to PersistableBundle only on the persistent-restore replay path.
   */
  private transient Object persistentState;
  
  /**
   * The window feature must be requested before super.onCreate, because Android rejects feature
   * requests once content has been added and the base class may add it there.
   */
  private void performCreate(Bundle paramBundle)
  {
    // 5 = indeterminate progress window feature
    requestWindowFeature(5);
    super.onCreate(paramBundle);
    getActionBar().setTitle(R.string.SDE_JOB_STATUS);
  }
  
  /**
   * Builds up to three tabs, each with its own extras whose list_filter tells the fragment which
   * jobs to list: Local and Private both use WorkPlaceHistoryFragment, and Public with
   * PublicHistoryFragment is added only when public printing is enabled.
   */
  @Override
  protected void addTabs()
  {
    // getExtras returns a fresh copy on each call, so every tab gets its own list_filter; reusing
    // one bundle would leave all tabs with the last filter. It requires the launching intent to
    // carry extras, because getExtras returns null otherwise.
    Bundle extras = getIntent().getExtras();
    extras.putSerializable("list_filter", AppServices.ListFilter.Local);
    adapter.addTab(createTabCustomView(R.string.SDE_LOCAL, R.drawable.ic_bar_direct_printers), WorkPlaceHistoryFragment.class, extras);
    
    Bundle privateExtras = getIntent().getExtras();
    privateExtras.putSerializable("list_filter", AppServices.ListFilter.Private);
    adapter.addTab(createTabCustomView(R.string.SDE_WORKPLACE, R.drawable.ic_bar_workplace_printers), WorkPlaceHistoryFragment.class, privateExtras);
    if (this._appState.getUserInfo().isPublicPrintEnabled())
    {
      Bundle publicExtras = getIntent().getExtras();
      publicExtras.putSerializable("list_filter", AppServices.ListFilter.Public);
      adapter.addTab(createTabCustomView(R.string.SDE_PUBLIC, R.drawable.ic_bar_pub_printers), PublicHistoryFragment.class, publicExtras);
    }
  }
  
  @Override
  protected void initActOnlyIfTabDisabled()
  {
    // The fragment gets no arguments, so no list_filter reaches it on this path.
    getFragmentManager().beginTransaction().replace(R.id.content_frame, new WorkPlaceHistoryFragment(), "_workplace").commit();
  }
  
  @Override
  protected boolean isTabEnabled()
  {
    // Tabs are offered only to cloud users.
    return this._appState.getUserInfo().isCloudUser();
  }
  
  private void performDestroy()
  {
    super.onDestroy();
    calls = 0;
  }
  
  private void performActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  private void performNewIntent(Intent paramIntent)
  {
    super.onNewIntent(paramIntent);
  }
  
  private void performPause()
  {
    super.onPause();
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
  
  private void performResume()
  {
    super.onResume();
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
   * handled entirely here: result 1 finishes, results 2, 3 and 4 show the MDM prompt with the
   * intent's data string and then finish, and any other result is ignored. All other request codes
   * pass through revokeOutputGrant before normal delivery.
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
        // Needs a non-null result intent, because its data string is read.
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
  protected void onCreate(Bundle paramBundle)
  {
    // Android requires super.onCreate to be called even when the activity is about to finish, so
    // the blocked path passes null state and finishes at once.
    if (!LockSmithWrapper.ensureKeyOrBlock(this))
    {
      super.onCreate(null);
      super.finish();
      return;
    }
    // exitScope runs in finally so the scope is left even if create throws; when the scope cannot
    // be entered, the bundle is kept for a later replay.
    if (KeyManager.enterScope(this, true))
    {
      try
      {
        this.pendingCreate2 = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        performCreate(this.restoringState2 ? null : paramBundle);
        LockSmithWrapper.applySecureFlag(getWindow());
      }
      finally
      {
        KeyManager.exitScope();
      }
    }
    else
    {
      this.pendingCreate2 = true;
      this.savedBundle = paramBundle;
    }
  }
  
  /**
   * performDestroy, which also resets calls, runs only when the real create ran and the key is
   * still valid.
   */
  @Override
  protected void onDestroy()
  {
    if (LockSmithWrapper.hasValidKey && !this.pendingCreate2) {
      performDestroy();
    } else {
      super.onDestroy();
    }
  }
  
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    // A blocked intent is stored for onResume to deliver, but super still runs so the framework
    // callback contract holds.
    if ((!LockSmithWrapper.hasValidKey) || (!KeyManager.checkActivity(this)))
    {
      this.pendingIntent2 = paramIntent;
      super.onNewIntent(paramIntent);
      return;
    }
    try
    {
      this.pendingIntent2 = null;
      LockSmithWrapper.invokeApplicationOnCreate();
      // The owed steps run in lifecycle order, create then post-create then start, before the
      // intent is delivered.
      if (this.pendingCreate2)
      {
        this.pendingCreate2 = false;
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
      if (this.pendingStart2)
      {
        this.pendingStart2 = false;
        performStart();
      }
      performNewIntent(paramIntent);
    }
    finally
    {
      KeyManager.exitScope();
    }
  }
  
  /**
   * The prompt state is cleared before pausing, and the scope is exited in finally whichever pause
   * path runs.
   */
  @Override
  protected void onPause()
  {
    LockSmithWrapper.updatePromptState(false);
    try
    {
      if (this.resumeSkipped2) {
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
    // While create is still owed, plain super keeps post-create work from running before create;
    // the replay later calls performPostCreate itself.
    if (this.pendingCreate2) {
      super.onPostCreate(paramBundle);
    } else {
      performPostCreate(paramBundle);
    }
  }
  
  @Override
  protected void onPostResume()
  {
    if (this.resumeSkipped2) {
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
      if (this.pendingCreate2)
      {
        this.pendingCreate2 = false;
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
      // onRestart comes before onStart, so an owed start is balanced with a stop. Example: onStart
      // deferred, the activity stopped, then onRestart passes: performStart, performStop and
      // performRestart run, and the following onStart runs performStart once more.
      if (this.pendingStart2)
      {
        this.pendingStart2 = false;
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
    // The real resume needs the activity not finishing, the screen on, a valid key and
    // KeyManager's check; failing any one of them takes the plain-super path.
    if (!isFinishing() && powerManager.isScreenOn() && LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this))
    {
      LockSmithWrapper.invokeApplicationOnCreate();
      if (this.pendingCreate2)
      {
        this.pendingCreate2 = false;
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
      if (this.pendingStart2)
      {
        this.pendingStart2 = false;
        performStart();
      }
      if (this.pendingIntent2 != null) {
        performNewIntent(this.pendingIntent2);
        this.pendingIntent2 = null;
      }
      // Cleared before performResume so the matching pause, post-resume and stop take their real
      // paths.
      this.resumeSkipped2 = false;
      LockSmithWrapper.applySecureFlag(getWindow());
      performResume();
    }
    else
    {
      if (!powerManager.isScreenOn()) {
        Logger.d("LockSmithWrapper", "screen off .. skip on resume");
      }
      this.resumeSkipped2 = true;
      super.onResume();
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    // Saved state from a skipped resume is marked so the next onCreate ignores it, and the kept
    // bundle is dropped.
    if (this.resumeSkipped2)
    {
      this.restoringState2 = true;
      this.savedBundle = null;
      super.onSaveInstanceState(paramBundle);
    }
    else
    {
      this.restoringState2 = false;
      performSaveInstanceState(paramBundle);
    }
  }
  
  @Override
  public void onStart()
  {
    // Unlike onRestart and onNewIntent, this gate enters the scope itself and exits it in finally.
    if ((!LockSmithWrapper.hasValidKey) || (!KeyManager.enterScope(this, true)))
    {
      this.pendingStart2 = true;
      super.onStart();
      return;
    }
    try
    {
      this.pendingStart2 = false;
      LockSmithWrapper.invokeApplicationOnCreate();
      if (this.pendingCreate2)
      {
        this.pendingCreate2 = false;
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
  public void onStop()
  {
    LockSmithWrapper.updatePromptState(false);
    if (this.resumeSkipped2) {
      super.onStop();
    } else {
      performStop();
    }
    // Logs are flushed after every stop, whichever path was taken.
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
    if (this.pendingCreate2) {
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
}
