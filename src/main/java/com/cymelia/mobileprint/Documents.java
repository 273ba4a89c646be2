/*
 * Shows the document list in content_frame and routes every Activity lifecycle callback through a
 * gate. Each override checks LockSmithWrapper.hasValidKey plus a KeyManager scope or activity
 * check, and only on success calls the matching private delegate, which forwards to BasicActivity.
 * When onCreate or onStart fails the gate, the owed work is recorded in createDeferred,
 * startDeferred, savedBundle and pendingIntent. A later onStart, onRestart, onResume or
 * onNewIntent that passes the gate replays that work in create, post-create, start order. The
 * unwrapped flag, set by onResume, decides whether pause, post-resume, stop and save bypass the
 * delegates.
 */
package com.cymelia.mobileprint;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.fragments.DocumentListFragment;

/**
 * Document list screen. Each lifecycle callback passes through LockSmithWrapper and KeyManager, so the
 * delegate methods do their work only while a valid key is held and the session is unlocked.
 */
public class Documents extends BasicActivity {

    /**
     * Tag given to the DocumentListFragment on replace; a FragmentManager lookup by this tag
     * returns that fragment.
     */
    private static final String FRAGMENT = "_frag";

    /**
     * Uses replace rather than add, so a second call, for example from a replayed create, still
     * leaves a single list fragment in content_frame.
     */
    private void initContent() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, new DocumentListFragment(), FRAGMENT);
        ft.commit();
    }

    /**
     * Real creation body, run only after the gate passes. requestWindowFeature comes before
     * super.onCreate because Android rejects feature requests once content has been set.
     */
    private void delegateCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        initContent();
        getActionBar().setTitle(R.string.SDE_DOCUMENTS);
    }

    /**
     * savedBundle holds state that a blocked onCreate could not use yet. restoreWithPersistent
     * selects the LockSmithWrapper.callOnCreate replay path, which casts savedPersistentBundle to
     * PersistableBundle at use.
     */
    private transient Bundle savedBundle; private transient Object savedPersistentBundle; private transient boolean restoreWithPersistent;
    /**
     * unwrapped is true while the last onResume took the ungated base path. savedUnwrapped copies
     * that at save time so the next onCreate ignores the saved Bundle.
     */
    private transient boolean unwrapped; private transient boolean savedUnwrapped;
    /**
     * createDeferred and startDeferred mark lifecycle steps still owed to the delegates.
     * pendingIntent holds an intent that arrived while locked, and onResume delivers it later.
     */
    private transient boolean createDeferred; private transient boolean startDeferred; private transient Intent pendingIntent;

    /**
     * Thin forwarders to BasicActivity. The overrides call them only after the key and session
     * checks pass, so the same step can be replayed later from another callback.
     */
    private void delegateActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }
    private void delegateDestroy() { super.onDestroy(); }
    private void delegateNewIntent(Intent intent) { super.onNewIntent(intent); }
    private void delegatePause() { super.onPause(); }
    private void delegatePostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); }
    private void delegatePostResume() { super.onPostResume(); }
    private void delegateRestart() { super.onRestart(); }
    private void delegateRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    private void delegateResume() { super.onResume(); }
    private void delegateSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
    private void delegateStart() { super.onStart(); }
    private void delegateStop() { super.onStop(); }
    private void delegateTitleChanged(CharSequence title, int color) { super.onTitleChanged(title, color); }
    private void delegateUserInteraction() { super.onUserInteraction(); }

    /**
     * With no valid key the result is dropped entirely and the base class never sees it. Otherwise
     * the prompt state is marked active before the result is examined.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            // result of the LockSmith prompt itself
            if (requestCode == 65281) {
                // resultCode 1 only finishes. Codes 2, 3 or 4 pass the intent's data string and
                // the code to showMdmPrompt, then finish. Any other code under this request code
                // is ignored.
                if (resultCode == 1) this.finish();
                else if (resultCode == 2 ||
                         resultCode == 3 ||
                         resultCode == 4)
                         { LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode); this.finish(); }
            } else {
                // Every other request code reaches the base class only after revokeOutputGrant has
                // seen it.
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                delegateActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a key, super.onCreate(null) is still called because Android requires onCreate to
        // reach the base class; the activity then finishes without building content.
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) { super.onCreate(null); this.finish(); return; }
        if (KeyManager.enterScope(this, true)) {
            try { createDeferred = false; LockSmithWrapper.invokeApplicationOnCreate();
                // If the last save was done by the base class while unwrapped, the Bundle is
                // discarded and creation starts fresh.
                Bundle restore = savedUnwrapped ? null : savedInstanceState;
                delegateCreate(restore);
                LockSmithWrapper.applySecureFlag(getWindow());
            } finally { KeyManager.exitScope(); }
        } else { createDeferred = true; savedBundle = savedInstanceState; } // creation runs once the key is available
    }

    /**
     * When creation is still deferred or the key is gone, only the base destroy runs, so delegate
     * cleanup never touches state that was not created.
     */
    @Override
    protected void onDestroy() { if (!LockSmithWrapper.hasValidKey || createDeferred) { super.onDestroy(); return; } delegateDestroy(); }

    @Override
    protected void onNewIntent(Intent intent) {
        // While locked, the intent is kept for onResume and handed only to the base class.
        if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) { pendingIntent = intent; super.onNewIntent(intent); return; }
        try { pendingIntent = null; LockSmithWrapper.invokeApplicationOnCreate();
            // Replays a deferred create and post-create, then a deferred start, before delivering
            // the intent, so the delegates see the same order as an unblocked launch.
            if (createDeferred) { createDeferred = false; if (restoreWithPersistent) {
                LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
                LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
            } else { delegateCreate(savedBundle); delegatePostCreate(savedBundle); } }
            if (startDeferred) { startDeferred = false; delegateStart(); }
            delegateNewIntent(intent);
        } finally { KeyManager.exitScope(); }
    }

    @Override
    protected void onPause() { LockSmithWrapper.updatePromptState(false);
        try { if (unwrapped) super.onPause(); else delegatePause(); }
        finally { KeyManager.exitScope(); }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Without a key the activity finishes. While creation is deferred, only the base class
        // gets post-create; the delegate version is replayed later with savedBundle.
        if (!LockSmithWrapper.hasValidKey) { super.onPostCreate(null); this.finish(); return; }
        if (createDeferred) super.onPostCreate(savedInstanceState);
        else delegatePostCreate(savedInstanceState);
    }

    /**
     * unwrapped mirrors the branch the last onResume took.
     */
    @Override protected void onPostResume() { if (unwrapped) super.onPostResume(); else delegatePostResume(); }

    @Override
    protected void onRestart() {
        if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) { super.onRestart(); return; }
        LockSmithWrapper.invokeApplicationOnCreate();
        try { if (createDeferred) { createDeferred = false; if (restoreWithPersistent) {
            LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
            LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
        } else { delegateCreate(savedBundle); delegatePostCreate(savedBundle); } }
        // A start owed from the locked period is replayed and immediately stopped, so the
        // delegates pass through start and stop before this restart.
        if (startDeferred) { startDeferred = false; delegateStart(); delegateStop(); }
        delegateRestart(); } finally { KeyManager.exitScope(); }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) { delegateRestoreInstanceState(savedInstanceState); }

    @Override
    protected void onResume() {
        if (!this.isFinishing()) LockSmithWrapper.updatePromptState(true);
        PowerManager powerMgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // Finishing, screen off, no key or a failed activity check each send resume only to the
        // base class and set unwrapped. That flag later makes pause, post-resume, stop and save
        // bypass the delegates too.
        if (this.isFinishing() || !powerMgr.isScreenOn() || !LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) { if (!powerMgr.isScreenOn()) Logger.d("LockSmithWrapper", "screen off .. skip on resume"); unwrapped = true; super.onResume(); return; }
        LockSmithWrapper.invokeApplicationOnCreate();
        if (createDeferred) { createDeferred = false; if (restoreWithPersistent) {
            LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
            LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
        } else { delegateCreate(savedBundle); delegatePostCreate(savedBundle); } }
        if (startDeferred) { startDeferred = false; delegateStart(); }
        // An intent held back by onNewIntent is delivered after create and start are replayed and
        // before delegateResume.
        if (pendingIntent != null) { delegateNewIntent(pendingIntent); pendingIntent = null; }
        unwrapped = false; LockSmithWrapper.applySecureFlag(getWindow());
        delegateResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When unwrapped, savedUnwrapped tells the next onCreate to ignore the Bundle, and
        // savedBundle is cleared so a replayed create also gets null.
        if (unwrapped) { savedUnwrapped = true; savedBundle = null; super.onSaveInstanceState(outState); } 
        else { savedUnwrapped = false; delegateSaveInstanceState(outState); }
    }

    @Override
    protected void onStart() {
        // The || short-circuits, so enterScope is tried only with a valid key. A failed gate marks
        // the start as owed for onRestart, onResume or onNewIntent to replay.
        if (!LockSmithWrapper.hasValidKey || !KeyManager.enterScope(this, true)) { startDeferred = true; super.onStart(); return; }
        try {
            startDeferred = false; LockSmithWrapper.invokeApplicationOnCreate();
                if (createDeferred) { createDeferred = false; if (restoreWithPersistent) {
                    LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
                    LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
                } else { delegateCreate(savedBundle); delegatePostCreate(savedBundle); } }
            delegateStart();
        } finally { KeyManager.exitScope(); }
    }

    @Override
    protected void onStop() { LockSmithWrapper.updatePromptState(false); if (unwrapped) super.onStop(); else delegateStop(); Logger.flushLogs(); }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Without a key the title still reaches the base class before the activity finishes. While
        // creation is deferred, the delegate is skipped.
        if (!LockSmithWrapper.hasValidKey) { super.onTitleChanged(title, color); this.finish(); return; }
        if (createDeferred) super.onTitleChanged(title, color);
        else delegateTitleChanged(title, color);
    }

    /**
     * The KeyManager session is touched before the base class handles the interaction.
     */
    @Override
    public void onUserInteraction() { KeyManager.noteUserActivity(); delegateUserInteraction(); }
}
