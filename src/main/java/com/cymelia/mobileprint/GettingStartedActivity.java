/*
 * Shows a paged getting-started or how-to-print guide in a ViewPager with a circular page
 * indicator. Its close button stores the RanBefore flag, returns RESULT_OK and finishes, and page
 * changes reach onPageSelected, which swaps the background and the button label. Every lifecycle
 * callback goes through LockSmithWrapper and KeyManager checks. The real setup in
 * callSuperOnCreate runs only when hasValidKey is true and KeyManager admits the activity;
 * otherwise the plain super call runs and flags record the skipped create or start. The first
 * later onStart, onRestart, onNewIntent or onResume that passes the checks replays those steps in
 * launch order, and destroying a fully created activity also stores RanBefore.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;

import controls.CircularPageIndicator;
import controls.SplashPagerAdapter;

public class GettingStartedActivity
  extends FragmentActivity
  implements ViewPager.OnPageChangeListener
{
  // Lifecycle state kept while the LockSmith wrapper defers the real callbacks
  private transient Intent pendingIntent;
  /**
   * Set by onResume when it took the plain path; pause, post-resume, stop and save then skip their
   * helpers too.
   */
  private transient boolean inFallbackMode;
  /**
   * Set when onCreate could not enter the KeyManager scope; deferredBundle holds the bundle until
   * a later callback replays creation.
   */
  private transient boolean createDeferred;
  /**
   * Set when onStart took the plain path, so the next callback that passes the checks runs
   * callSuperOnStart.
   */
  private transient boolean startDeferred;
  /**
   * Set by a save made in fallback mode, so the next onCreate builds from a null bundle.
   */
  private transient boolean savedInFallback;
  /**
   * When replaying creation, picks LockSmithWrapper.callOnCreate and callOnPostCreate with the
   * persistable bundle over the local helpers.
   */
  private transient boolean usePersistable;
  private transient Bundle deferredBundle;
  private transient Object deferredPersistable;
  /**
   * Close button whose label onPageSelected switches between SKIP and DONE; assigned in
   * callSuperOnCreate.
   */
  private Button close;
  /**
   * Root layout whose background setSplashBackground changes; it stays null until
   * callSuperOnCreate has run.
   */
  private View parent;
  
  /**
   * Real creation: base onCreate, the title, the layout, the pager wiring and the close button.
   * onCreate and every replay path reach it.
   */
  private void callSuperOnCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // isHowToPrint picks the title here, and further down it keeps the button label from the
    // layout instead of SKIP.
    if (ActivityUtils.isHowToPrint()) {
      getActionBar().setTitle(R.string.SDE_HOW_TO_PRINT);
    } else {
      getActionBar().setTitle(R.string.SDE_GETTING_STARTED);
    }
    setContentView(R.layout.getting_started_main);
    this.parent = findViewById(R.id.getting_stared_parentLay);
    ViewPager viewPager = (ViewPager)findViewById(R.id.getting_started_viewpager);
    CircularPageIndicator pageIndicator = (CircularPageIndicator)findViewById(R.id.page_indicator);
    viewPager.setAdapter(new SplashPagerAdapter(getFragmentManager()));
    // The activity itself is passed in as page listener, so page changes reach onPageSelected.
    pageIndicator.setView(viewPager, this);
    this.close = ((Button)findViewById(R.id.getting_started_close));
    this.close.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The caller sees the guide completed once RanBefore is set.
        AppServices.setFlag(AppStorage.getApplicationContext(GettingStartedActivity.this),"RanBefore", true);
        // The launching activity receives RESULT_OK only when the guide is closed through this
        // button.
        GettingStartedActivity.this.setResult(RESULT_OK);
        GettingStartedActivity.this.finish();
      }
    });
    if (!ActivityUtils.isHowToPrint()) {
      this.close.setText(R.string.SDE_SKIP);
    }
    // The indicator and background are set for index 0 here because ViewPager does not call
    // onPageSelected for the first page shown.
    pageIndicator.setViewColor(0);
    setSplashBackground(0);
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public void onPageSelected(int position)
  {
    // The background is updated on every page change, in both modes.
    setSplashBackground(position);
    if (!ActivityUtils.isHowToPrint()) {
      // Index 3 shows DONE and any other index shows SKIP; in how-to-print mode the label is left
      // unchanged.
      if (position == 3) {
        this.close.setText(R.string.SDE_DONE);
      } else {
        this.close.setText(R.string.SDE_SKIP);
      }
    }
  }
  
  /**
   * Only page 0, for a user who is not a cloud user, gets the drawable; any other case passes 0,
   * which clears the background.
   */
  private void setSplashBackground(int position)
  {
    if ((position == 0) && (!AppState.getInstance().getUser().isCloudUser()))
    {
      this.parent.setBackgroundResource(R.drawable.ab_solid_printportalandroid);
      return;
    }
    this.parent.setBackgroundResource(0);
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {}
  
  /**
   * Runs the base destroy first, then stores RanBefore, so a fully created guide counts as run
   * even if it was not closed through the button.
   */
  private void destroyAndMarkRan()
  {
    super.onDestroy();
    AppServices.setFlag(AppStorage.getApplicationContext(this), "RanBefore", true);
  }
  
  private void callSuperOnActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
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
  
  private void callSuperOnRestart()
  {
    super.onRestart();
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
    // the data string and the code to showMdmPrompt. Other result codes for that request do
    // nothing.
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
      // Every other request goes through revokeOutputGrant before the base class sees it.
      LockSmithWrapper.revokeOutputGrant(this, reqCode, resCode, data);
      callSuperOnActivityResult(reqCode, resCode, data);
    }
  }
  
  @Override public void onCreate(Bundle savedInstanceState) {
    // If ensureKeyOrBlock fails, the base onCreate still runs with a null bundle, as Android
    // requires, and the activity finishes at once.
    if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
      super.onCreate((Bundle) null);
      super.finish();
      return;
    }
    // Scope entered: the guide is built now, and the finally runs exitScope even if building
    // throws.
    if (KeyManager.enterScope(this, true)) {
      try {
        createDeferred = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        // After a save made in fallback mode, saved state is ignored and the guide is built from
        // null.
        callSuperOnCreate(savedInFallback ? null : savedInstanceState);
        LockSmithWrapper.applySecureFlag(getWindow());
        return;
      } finally {
        KeyManager.exitScope();
      }
    }
    // Scope refused: no views are built, so close and parent stay null until a replay runs
    // callSuperOnCreate.
    createDeferred = true;
    deferredBundle = savedInstanceState;
  }
  
  @Override
  protected void onDestroy() {
    // RanBefore is stored only when a key is valid and creation actually ran; otherwise only the
    // base destroy runs.
    if (LockSmithWrapper.hasValidKey && !createDeferred) {
      destroyAndMarkRan();
    } else {
      super.onDestroy();
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    // Without a key or KeyManager approval, the intent waits in pendingIntent for onResume and
    // only the base class sees it now.
    if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
      pendingIntent = intent;
      super.onNewIntent(intent);
      return;
    }
    try {
      // Cleared before direct delivery so onResume does not deliver it a second time.
      pendingIntent = null;
      LockSmithWrapper.invokeApplicationOnCreate();
      // Replay follows launch order: create and post-create, then start, then the new intent.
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
    // Prompt state goes false first, and exitScope runs in the finally whichever base path is
    // taken.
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
    // A still-deferred creation gets only the base post-create; the replay calls the helper itself
    // later.
    if (createDeferred) {
      super.onPostCreate(savedInstanceState);
    } else {
      callSuperOnPostCreate(savedInstanceState);
    }
  }
  
  @Override
  protected void onPostResume() {
    // Uses the same path the last onResume chose.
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
      // A skipped start is replayed and then stopped, so the base class sees start and stop before
      // the restart.
      if (startDeferred) {
        startDeferred = false;
        callSuperOnStart();
        callSuperOnStop();
      }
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
    // "power" names the PowerManager service. If the activity is finishing, the screen is off,
    // there is no key or KeyManager refuses it, the plain resume runs and inFallbackMode is set
    // for the callbacks that follow.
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
    // A parked intent is delivered once, after create and start, and then cleared.
    if (pendingIntent != null) {
      callSuperOnNewIntent(pendingIntent);
      pendingIntent = null;
    }
    // Cleared only after every replay has finished, just before the real resume.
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
    // hasValidKey is checked first, so enterScope is not tried without a key. On failure only the
    // base start runs, and startDeferred marks the real one for later.
    if (!LockSmithWrapper.hasValidKey || !KeyManager.enterScope(this, true)) {
      startDeferred = true;
      super.onStart();
      return;
    }
    try {
      startDeferred = false;
      LockSmithWrapper.invokeApplicationOnCreate();
      // Deferred creation is replayed before the start, so the pager and button exist by the time
      // the base start runs.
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
    // Without a key, the base class takes the title change and the activity finishes.
    if (!LockSmithWrapper.hasValidKey) {
      super.onTitleChanged(title, color);
      super.finish();
      return;
    }
    // While creation is deferred only the plain base call runs.
    if (createDeferred) {
      super.onTitleChanged(title, color);
    } else {
      callSuperOnTitleChanged(title, color);
    }
  }
  
  @Override
  public void onUserInteraction() {
    // KeyManager is told of every interaction before the base handler runs.
    KeyManager.noteUserActivity();
    callSuperOnUserInteraction();
  }
}
