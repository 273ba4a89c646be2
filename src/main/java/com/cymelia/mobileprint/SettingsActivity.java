/*
 * A settings screen with a user tab and a support tab, or only the support page when tabs are off;
 * its menu opens a read-only terms page, and its lifecycle callbacks are gated on a LockSmith key.
 * When the key check or scope entry fails, onCreate and onStart only call the base Activity and
 * record pending flags plus the saved bundle. Later, onStart, onResume, onRestart or onNewIntent
 * replays the deferred create, post-create and start through the perform* helpers, once the key is
 * valid and KeyManager accepts the activity. onResume sets delegateToSuper, which then routes
 * pause, post-resume, stop and state saving.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.fragments.Settings_SupportFragment;
import com.cymelia.mobileprint.fragments.Settings_UserFragment;

/**
 * An Android Activity class representing the settings screens associated with application settings
 */
public class SettingsActivity extends TabHostBasicActivity {

	@Override
	protected boolean isTabEnabled () {
		// Tabs are enabled only when the current user is a cloud user.
		return _appState.getUserInfo().isCloudUser();
	}
	
	@Override
	protected void addTabs () {
		// The same launch extras are handed to both tab fragments.
		Bundle extras = getIntent().getExtras();
		adapter.addTab (
				createTabCustomView (R.string.SDE_USER),
				Settings_UserFragment.class,
				extras
		);
		adapter.addTab (
				createTabCustomView (R.string.SDE_SUPPORT),
				Settings_SupportFragment.class,
				extras
		);
	}
	
	@Override
	protected void initActOnlyIfTabDisabled () {
		// Puts a fresh support fragment in content_frame under the tag "_support"; replace removes
		// any fragment already there.
		getFragmentManager()
		.beginTransaction()
		.replace (R.id.content_frame,new Settings_SupportFragment(),"_support")
		.commit()
		;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int id = item.getItemId();

        // The settings item opens the terms page in a view-only form: no negative button, up
        // navigation shown, an OK button, and agreement not required.
        if(id == R.id.menu_action_settings) {

            Intent i = null;
            i = new FPIntent(SettingsActivity.this, EulaActivity.class);
            i.putExtra(EulaActivity.NEGATIVE_BUTTON, false);
            i.putExtra("SHOW_HOME_AS_UP", true);
            i.putExtra("_agree_button_text", R.string.SDE_OK);
            i.putExtra("_user_has_to_agree", false);
            i.putExtra("_alert_title_string", R.string.SDE_XEROX_TERMS_USE);
            LockSmithWrapper.startActivityCompat(this, i);

        }

        // Consumes the settings item and passes every other item to the base class.
        return  id != R.id.menu_action_settings ?
				super.onOptionsItemSelected (item) :
				true;
	}

	// =========================================================================================
	// Android UI Lifecycle handlers
	// =========================================================================================

    // State used to defer lifecycle callbacks until the LockSmith key is available
    private transient boolean delegateToSuper;

    /**
     * Set when onCreate could not enter the key scope. The create and post-create are replayed by
     * the next onStart, onResume, onRestart or key-valid onNewIntent, and while this is set,
     * onDestroy, onPostCreate and onTitleChanged go straight to the base class.
     */
    private transient boolean createPending;

    /**
     * Instance state captured by a deferred onCreate and replayed into the create;
     * onSaveInstanceState nulls it when delegating.
     */
    private transient Bundle savedBundle;

    /**
     * Set when onStart only called the base class. onResume and onNewIntent replay performStart,
     * and onRestart replays a start followed by a stop.
     */
    private transient boolean startPending;

    /**
     * When true, a deferred create is replayed through LockSmithWrapper.callOnCreate and
     * callOnPostCreate with savedPersistableBundle instead of performCreate and performPostCreate.
     */
    private transient boolean usePersistableState;

    /**
     * Held as Object and cast to PersistableBundle only at replay time.
     */
    private transient Object savedPersistableBundle;

    /**
     * Set by a delegated onSaveInstanceState so that the next onCreate starts with null state
     * instead of the passed bundle.
     */
    private transient boolean ignoreSavedState;

    /**
     * An intent that arrived while the key or activity check failed; onResume delivers it once
     * through performNewIntent and then clears it.
     */
    private transient Intent pendingIntent4;

    /**
     * The perform* helpers forward to the base class and form the path taken once the key checks
     * pass.
     */
    private void performActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void performCreate(Bundle savedInstanceState) {
        // request the progress bar feature
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.SDE_SETTINGS);
    }

    private void performDestroy() {
        super.onDestroy();
    }

    private void performNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void performPause() {
        super.onPause();
    }

    private void performPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void performPostResume() {
        super.onPostResume();
    }

    private void performRestart() {
        super.onRestart();
    }

    private void performRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void performResume() {
        super.onResume();
    }

    private void performSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void performStart() {
        super.onStart();
    }

    private void performStop() {
        super.onStop();
    }

    private void performTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    private void performUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a valid key, the result is dropped and not forwarded to the base class.
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            // Request 65281 is answered here and never forwarded. Result 1 finishes, results 2 to
            // 4 show the MDM prompt with the result's data string and then finish, and any other
            // result does nothing.
            if (requestCode == 65281) {
                if (resultCode == 1) {
                    super.finish();
                } else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
                    LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                }
            } else {
                // Any other request first has its output grant revoked and is then delivered to
                // the base class.
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                this.performActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires onCreate to call through to super, so a blocked launch still calls it,
        // with null state, before finishing.
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
            super.onCreate(null);
            super.finish();
        } else if (LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                this.createPending = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                // After a delegated save, ignoreSavedState makes the create start fresh with null
                // state.
                this.performCreate(ignoreSavedState ? null : savedInstanceState);
                LockSmithWrapper.applySecureFlag(this.getWindow());
            } finally {
                // exitScope in finally pairs with the successful enterScope even if creation
                // throws.
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            // The create is deferred; a later callback replays it with this bundle.
            this.createPending = true;
            this.savedBundle = savedInstanceState;
        }
    }

    @Override
    protected void onDestroy() {
        // If creation never ran through performCreate, only the base destroy is called.
        if (!LockSmithWrapper.hasValidKey || this.createPending) {
            super.onDestroy();
        } else {
            this.performDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While not usable, the intent is kept for onResume and the base class still receives it
        // now.
        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            this.pendingIntent4 = intent;
            super.onNewIntent(intent);
        } else {
            try {
                this.pendingIntent4 = null;
                LockSmithWrapper.invokeApplicationOnCreate();
                // Replays the deferred create and start in lifecycle order before the new intent
                // is delivered.
                if (this.createPending) {
                    this.createPending = false;
                    if (usePersistableState) {
                        LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                    } else {
                        this.performCreate(this.savedBundle);
                        this.performPostCreate(this.savedBundle);
                    }
                }
                if (this.startPending) {
                    this.startPending = false;
                    this.performStart();
                }
                this.performNewIntent(intent);
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        }
    }

    @Override
    protected void onPause() {
        // The prompt state is marked inactive before pausing.
        LockSmithWrapper.updatePromptState(false);
        try {
            if (delegateToSuper) {
                super.onPause();
            } else {
                this.performPause();
            }
        } finally {
            LockSmithHelper.KeyManager.exitScope();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (!LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
        } else if (this.createPending) {
            super.onPostCreate(savedInstanceState);
        } else {
            this.performPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        if (delegateToSuper) {
            super.onPostResume();
        } else {
            this.performPostResume();
        }
    }

    @Override
    protected void onRestart() {
        // Unless the key is valid and the activity passes checkActivity, only the base restart
        // runs.
        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            super.onRestart();
        } else {
            LockSmithWrapper.invokeApplicationOnCreate();
            try {
                if (this.createPending) {
                    this.createPending = false;
                    if (usePersistableState) {
                        LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                    } else {
                        this.performCreate(this.savedBundle);
                        this.performPostCreate(this.savedBundle);
                    }
                }
                // A deferred start is replayed as start then stop, so the base class is in a
                // stopped state before performRestart runs.
                if (this.startPending) {
                    this.startPending = false;
                    this.performStart();
                    this.performStop();
                }
                this.performRestart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        performRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The prompt state is marked active unless the activity is finishing.
        if (!this.isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }
        PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
        // The full path runs only when the activity is not finishing, the screen is on, the key is
        // valid and the activity passes checkActivity. For example, with the screen off it falls
        // to the else branch and sets delegateToSuper.
        if (!this.isFinishing() && pm.isScreenOn() && LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();
            if (this.createPending) {
                this.createPending = false;
                if (usePersistableState) {
                    LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                    LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                } else {
                    this.performCreate(this.savedBundle);
                    this.performPostCreate(this.savedBundle);
                }
            }
            if (this.startPending) {
                this.startPending = false;
                this.performStart();
            }
            // The pending intent is cleared before delivery, so it is handled at most once.
            if (this.pendingIntent4 != null) {
                Intent intent = this.pendingIntent4;
                this.pendingIntent4 = null;
                this.performNewIntent(intent);
            }
            // From here on, pause, post-resume, stop and state saving take the perform path.
            this.delegateToSuper = false;
            LockSmithWrapper.applySecureFlag(this.getWindow());
            this.performResume();
        } else {
            if (!pm.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            // Marks the activity as delegating, so the following pause, post-resume, stop and save
            // calls go straight to the base class.
            this.delegateToSuper = true;
            super.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A delegated save also discards the deferred bundle and makes the next onCreate ignore
        // its state.
        if (delegateToSuper) {
            this.ignoreSavedState = true;
            this.savedBundle = null;
            super.onSaveInstanceState(outState);
        } else {
            this.ignoreSavedState = false;
            this.performSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        // Runs now only when the key is valid and scope entry succeeds; otherwise it calls the
        // base start and marks the start as pending.
        if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                this.startPending = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                // A create deferred by onCreate is completed before start, keeping create,
                // post-create, start order.
                if (this.createPending) {
                    this.createPending = false;
                    if (usePersistableState) {
                        LockSmithWrapper.callOnCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                        LockSmithWrapper.callOnPostCreate(this, this.savedBundle, (PersistableBundle) this.savedPersistableBundle);
                    } else {
                        this.performCreate(this.savedBundle);
                        this.performPostCreate(this.savedBundle);
                    }
                }
                this.performStart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            this.startPending = true;
            super.onStart();
        }
    }

    @Override
    public void onStop() {
        // The prompt state is marked inactive before stopping, and logs are flushed after either
        // path.
        LockSmithWrapper.updatePromptState(false);
        if (this.delegateToSuper) {
            super.onStop();
        } else {
            this.performStop();
        }
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Without a valid key, the title change reaches the base class and the activity finishes.
        if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
        } else if (this.createPending) {
            super.onTitleChanged(title, color);
        } else {
            this.performTitleChanged(title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        // Each user interaction is reported to KeyManager before the base handler runs.
        LockSmithHelper.KeyManager.noteUserActivity();
        this.performUserInteraction();
    }
}
