/*
 * Hosts a ForwardEmailFragment in content_frame under the tag "_forward" and titles the bar
 * FORWARD EMAIL, but routes every lifecycle callback through LockSmithWrapper and KeyManager
 * checks. Each override either runs the real work through a private callSuper helper or, when
 * hasValidKey is false or KeyManager refuses the activity, calls the plain super method and
 * records the skipped step in a flag. onCreate can store its Bundle and leave createDeferred set.
 * The first later onStart, onRestart, onNewIntent or onResume that passes the checks replays
 * create and post-create, then any skipped start, before its own work. The inFallbackMode flag
 * that onResume sets decides whether pause, post-resume, save and stop use the helpers.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.email.fragments.ForwardEmailFragment;

public class ForwardEmailActivity
  extends BasicActivity
{
  private static final String FORWARD = "_forward";
  // Lifecycle state kept while the LockSmith wrapper defers the real callbacks
  private transient Intent pendingIntent;
  /**
   * Set by onResume when it took the plain path; pause, post-resume, stop and save then also skip
   * their helpers.
   */
  private transient boolean inFallbackMode;
  /**
   * Set when onCreate could not enter the KeyManager scope; the bundle waits in deferredBundle
   * until a later callback replays creation.
   */
  private transient boolean createDeferred;
  /**
   * Set when onStart took the plain path, so a later callback that passes the checks can run
   * callSuperOnStart.
   */
  private transient boolean startDeferred;
  /**
   * Set by a save made in fallback mode; the next onCreate then builds content from a null bundle
   * instead of the saved one.
   */
  private transient boolean savedInFallback;
  /**
   * When replaying creation, picks LockSmithWrapper.callOnCreate and callOnPostCreate with the
   * persistable bundle instead of the local helpers.
   */
  private transient boolean usePersistable;
  private transient Bundle deferredBundle;
  private transient Object deferredPersistable;
  
  /**
   * Real creation: base onCreate, then the fragment, then the action bar title. onCreate and every
   * replay path reach it.
   */
  private void callSuperOnCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    initContent(paramBundle);
    getActionBar().setTitle("FORWARD EMAIL");
  }
  
  /**
   * Uses replace, not add, so a repeated creation swaps out any fragment already in content_frame
   * instead of stacking a second one.
   */
  private void initContent(Bundle paramBundle)
  {
    ForwardEmailFragment fragment = new ForwardEmailFragment();
    getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "_forward").commit();
  }
  
  /**
   * Runs only from onRestart, after any pending creation has been replayed, so the fragment tagged
   * by initContent is in place for the lookup.
   */
  private void callSuperOnRestart()
  {
    super.onRestart();
    ((ForwardEmailFragment)getFragmentManager().findFragmentByTag("_forward")).setRetainInstance(true);
  }
  
  private void callSuperOnActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  private void callSuperOnDestroy()
  {
    super.onDestroy();
  }
  
  private void callSuperOnNewIntent(Intent paramIntent)
  {
    super.onNewIntent(paramIntent);
  }
  
  private void callSuperOnPause()
  {
    super.onPause();
  }
  
  private void callSuperOnPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
  }
  
  private void callSuperOnPostResume()
  {
    super.onPostResume();
  }
  
  private void callSuperOnRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  private void callSuperOnResume()
  {
    super.onResume();
  }
  
  private void callSuperOnSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
  }
  
  private void callSuperOnStart()
  {
    super.onStart();
  }
  
  private void callSuperOnStop()
  {
    super.onStop();
  }
  
  private void callSuperOnTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    super.onTitleChanged(paramCharSequence, paramInt);
  }
  
  private void callSuperOnUserInteraction()
  {
    super.onUserInteraction();
  }
  
  @Override
  protected void onActivityResult(int reqCode, int resCode, Intent data)
  {
    // With no valid key the result is dropped; neither updatePromptState nor the base class runs.
    if (!LockSmithWrapper.hasValidKey ) {
      return;
    }
    LockSmithWrapper.updatePromptState(true);
    // For request 65281, result codes 1 to 4 finish the activity, and codes 2, 3 and 4 first pass
    // the intent's data string and the code to showMdmPrompt. Any other result code for that
    // request does nothing.
    if (reqCode == 65281) {
      if (resCode == 1) {
        super.finish();
      } else if (resCode == 2) {
        LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resCode);
        super.finish();
      } else if (resCode == 3) {
        LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resCode);
        super.finish();
      } else if (resCode == 4) {
        LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resCode);
        super.finish();
      }
    } else {
      // Every other request goes through revokeOutputGrant before the base class receives it.
      LockSmithWrapper.revokeOutputGrant(this, reqCode, resCode, data);
      callSuperOnActivityResult(reqCode, resCode, data);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // When ensureKeyOrBlock fails, the base onCreate still runs with a null bundle, as Android
    // requires, and the activity finishes at once.
    if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
      super.onCreate((Bundle) null);
      super.finish();
      return;
    }
    // Scope entered: creation runs now, and exitScope runs in the finally even if creation throws.
    if (KeyManager.enterScope(this, true)) {
      try {
        createDeferred = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        // After a save taken in fallback mode the saved state is ignored, and creation starts
        // fresh from null.
        callSuperOnCreate(savedInFallback ? null : savedInstanceState);
        LockSmithWrapper.applySecureFlag(getWindow());
        return;
      } finally {
        KeyManager.exitScope();
      }
    }
    // Scope refused: nothing is built here; the bundle is kept for replay by onStart, onRestart,
    // onNewIntent or onResume.
    createDeferred = true;
    deferredBundle = savedInstanceState;
  }
  
  @Override
  protected void onDestroy() {
    // The helper is used only when a key is valid and creation actually ran; otherwise only the
    // base onDestroy runs.
    if (LockSmithWrapper.hasValidKey && !createDeferred) {
      callSuperOnDestroy();
    } else {
      super.onDestroy();
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    // Without a key or KeyManager approval, the intent is parked in pendingIntent for onResume,
    // and only the base class sees it now.
    if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
      pendingIntent = intent;
      super.onNewIntent(intent);
      return;
    }
    try {
      // Cleared first because this intent is delivered directly below; otherwise onResume would
      // deliver the parked one again.
      pendingIntent = null;
      LockSmithWrapper.invokeApplicationOnCreate();
      // Replay keeps the order of a normal launch: create and post-create, then start, then the
      // new intent.
      if (createDeferred) {
        createDeferred = false;
        if (usePersistable) {
          LockSmithWrapper.callOnCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
          LockSmithWrapper.callOnPostCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
        } else {
          callSuperOnCreate(deferredBundle);
          callSuperOnPostCreate(deferredBundle);
        }
      }
      if (startDeferred) {
        startDeferred = false;
        callSuperOnStart();
      }
      callSuperOnNewIntent(intent);
    } finally {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onPause() {
    // Prompt state goes false before the pause, and exitScope runs in the finally whichever base
    // path is taken.
    LockSmithWrapper.updatePromptState(false);
    try {
      if (inFallbackMode) {
        super.onPause();
      } else {
        callSuperOnPause();
      }
    } finally {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // Without a valid key, post-create runs on a null bundle and the activity finishes.
    if (!LockSmithWrapper.hasValidKey) {
      super.onPostCreate((Bundle) null);
      super.finish();
      return;
    }
    // While creation is still deferred the content is not built, so only the base post-create
    // runs; the replay calls the helper itself later.
    if (createDeferred) {
      super.onPostCreate(savedInstanceState);
    } else {
      callSuperOnPostCreate(savedInstanceState);
    }
  }
  
  @Override
  protected void onPostResume() {
    // Follows the path that the last onResume chose.
    if (inFallbackMode) {
      super.onPostResume();
    } else {
      callSuperOnPostResume();
    }
  }
  
  @Override
  protected void onRestart() {
    // Checked before invokeApplicationOnCreate, so the plain path also skips application setup.
    if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
      super.onRestart();
      return;
    }
    LockSmithWrapper.invokeApplicationOnCreate();
    try {
      if (createDeferred) {
        createDeferred = false;
        if (usePersistable) {
          LockSmithWrapper.callOnCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
          LockSmithWrapper.callOnPostCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
        } else {
          callSuperOnCreate(deferredBundle);
          callSuperOnPostCreate(deferredBundle);
        }
      }
      // A skipped start is replayed and stopped straight away, so the base class sees start and
      // then stop before the restart.
      if (startDeferred) {
        startDeferred = false;
        callSuperOnStart();
        callSuperOnStop();
      }
      // Runs last, so any fragment created by the replay exists when callSuperOnRestart looks it
      // up by tag.
      callSuperOnRestart();
    } finally {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    callSuperOnRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    // Prompt state is raised only while the activity is not finishing.
    if (!isFinishing()) {
      LockSmithWrapper.updatePromptState(true);
    }
    // "power" is the Context.POWER_SERVICE name. If the activity is finishing, the screen is off,
    // there is no key or KeyManager refuses it, resume takes the plain path and sets
    // inFallbackMode so later callbacks match.
    PowerManager pm = (PowerManager) getSystemService("power");
    if (isFinishing() || !pm.isScreenOn() || !LockSmithWrapper.hasValidKey ||
      !KeyManager.checkActivity(this)) {
      if (!pm.isScreenOn()) {
        Logger.d("LockSmithWrapper", "screen off .. skip on resume");
      }
      inFallbackMode = true;super.onResume();
      return;
    }
    LockSmithWrapper.invokeApplicationOnCreate();
    if (createDeferred) {
      createDeferred = false;
      if (usePersistable) {
        LockSmithWrapper.callOnCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
        LockSmithWrapper.callOnPostCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
      } else {
        callSuperOnCreate(deferredBundle);
        callSuperOnPostCreate(deferredBundle);
      }
    }
    if (startDeferred) {
      startDeferred = false;
      callSuperOnStart();
    }
    // An intent parked by onNewIntent is delivered once here, after create and start, and the
    // field is cleared before delivery.
    if (pendingIntent != null) {
      Intent intent = pendingIntent;
      pendingIntent = null;
      callSuperOnNewIntent(intent);
    }
    // Cleared only after every replay is done, just before the real resume.
    inFallbackMode = false;
    LockSmithWrapper.applySecureFlag(getWindow());
    callSuperOnResume();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // In fallback the base save runs, the deferred bundle is dropped, and savedInFallback makes
    // the next onCreate ignore saved state.
    if (inFallbackMode) {
      savedInFallback = true;
      deferredBundle = null;
      super.onSaveInstanceState(outState);
    } else {
      savedInFallback = false;
      callSuperOnSaveInstanceState(outState);
    }
  }
  
  @Override
  protected void onStart() {
    // If hasValidKey is false, enterScope is not tried. On either failure the start is skipped,
    // and startDeferred lets onRestart, onNewIntent or onResume run it later.
    if (!LockSmithWrapper.hasValidKey || !KeyManager.enterScope(this, true)) {
      startDeferred = true;
      super.onStart();
      return;
    }
    try {
      // Creation deferred by onCreate is replayed before the start, so the base class never starts
      // an activity without content.
      startDeferred = false;
      LockSmithWrapper.invokeApplicationOnCreate();
      if (createDeferred) {
        createDeferred = false;
        if (usePersistable) {
          LockSmithWrapper.callOnCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
          LockSmithWrapper.callOnPostCreate(this, deferredBundle, (PersistableBundle) deferredPersistable);
        } else {
          callSuperOnCreate(deferredBundle);
          callSuperOnPostCreate(deferredBundle);
        }
      }
      callSuperOnStart();
    } finally {
      KeyManager.exitScope();
    }
  }
  
  @Override
  protected void onStop() {
    // Prompt state goes false before the stop, and logs are flushed after either path.
    LockSmithWrapper.updatePromptState(false);
    if (inFallbackMode) {
      super.onStop();
    } else {
      callSuperOnStop();
    }
    Logger.flushLogs();
  }
  
  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    // Without a key, the base class handles the title change and the activity finishes.
    if (!LockSmithWrapper.hasValidKey) {
      super.onTitleChanged(title, color);
      super.finish();
      return;
    }
    // While creation is deferred only the plain base call is made.
    if (createDeferred) {
      super.onTitleChanged(title, color);
    } else {
      callSuperOnTitleChanged(title, color);
    }
  }
  
  @Override
  public void onUserInteraction() {
    // Each interaction is reported to KeyManager before the base handler runs.
    KeyManager.noteUserActivity();
    callSuperOnUserInteraction();
  }
}
