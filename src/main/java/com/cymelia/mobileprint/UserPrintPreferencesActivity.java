/*
 * Activity that hosts the user print preferences fragment, with most lifecycle callbacks gated by
 * the LockSmith key and scope checks. When onCreate cannot enter the key scope, it saves the
 * bundle and sets pendingCreate. The next of onStart, onRestart, onResume or onNewIntent to pass
 * the checks then replays creation, then any deferred start, before its own super call.
 * lockBypassed records whether the last onResume skipped this work, and onSaveInstanceState uses
 * it to drop saved state.
 */
package com.cymelia.mobileprint;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;

import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.fragments.UserPreferencesFragment;

public class UserPrintPreferencesActivity extends BasicActivity  {

	private static final String USERSPRINTPREFERENCES_FRAGMENT = "_tabs_frag";

	/**
	 * Set when onCreate defers content creation, and cleared by whichever callback replays it.
	 */
	private transient boolean pendingCreate;
	private transient Bundle savedBundle;
	private transient Object savedPersistableBundle;
	private transient boolean hasPersistableState;
	private transient boolean pendingStart;
	/**
	 * Set by onSaveInstanceState while lockBypassed is true; it makes onCreate build content
	 * without the saved bundle.
	 */
	private transient boolean savedStateSuppressed;
	private transient boolean lockBypassed;
	/**
	 * An intent received while the checks failed, delivered again by onResume once they pass.
	 */
	private transient Intent pendingIntent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a valid key, the result is dropped and super.onActivityResult is not called.
		if (LockSmithWrapper.hasValidKey == true) {
			LockSmithWrapper.updatePromptState(true);
			// request code reserved by the lock wrapper
			if (requestCode == 65281) {
				// Result 1 finishes. Results 2 to 4 show the prompt with the returned data string,
				// then finish. Any other result for this code is ignored.
				if (resultCode == 1) {
					super.finish();
				} else if (resultCode == 2
						|| resultCode == 3
						|| resultCode == 4) {
					LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
					super.finish();
				}
			} else {
				// All other request codes go through revokeOutputGrant before normal delivery to
				// super.
				LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// super.onCreate must still run before finish, as Android requires; passing null discards
		// any saved state.
		if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
			super.onCreate(null);
			super.finish();
		} else if (LockSmithHelper.KeyManager.enterScope(this, true)) {
			try {
				pendingCreate = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				// Content is built inside the scope, and exitScope in finally closes the scope
				// even if setup throws.
				onCreateContent(savedStateSuppressed ? null : savedInstanceState);
				LockSmithWrapper.applySecureFlag(this.getWindow());
			} finally {
				LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			// creation is deferred to a later lifecycle callback
			pendingCreate = true;
			savedBundle = savedInstanceState;
		}
	}

	private void onCreateContent(final Bundle savedInstanceState) {
		// Requested before super.onCreate, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.SDE_PREFERENCES);
		// On restore the FragmentManager recreates the fragment itself, so adding it again would
		// duplicate it.
		if (savedInstanceState == null) initContent();
	}

	private void initContent() {
		 FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		 fragmentTransaction.replace(R.id.content_frame, new UserPreferencesFragment(), USERSPRINTPREFERENCES_FRAGMENT).commit();
	}

	@Override
	protected void onDestroy() {
		// Either branch calls super.onDestroy, so teardown runs whatever the key or pending state.
		if (LockSmithWrapper.hasValidKey == true && this.pendingCreate == false) {
			super.onDestroy();
		} else {
			super.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (LockSmithWrapper.hasValidKey == true && LockSmithHelper.KeyManager.checkActivity(this)) {
			try {
				// Drops any intent held from an earlier failed check, since this one is delivered
				// now.
				pendingIntent = null;
				LockSmithWrapper.invokeApplicationOnCreate();
				// Deferred creation runs first, then any deferred start, so super sees create,
				// start and then the new intent.
				if (pendingCreate) {
					pendingCreate = false;
					if (hasPersistableState) {
						LockSmithWrapper.callOnCreate(
								this,
								savedBundle,
								(PersistableBundle) savedPersistableBundle);
						LockSmithWrapper.callOnPostCreate(this,
								savedBundle, (PersistableBundle) savedPersistableBundle);
					} else {
						onCreateContent(savedBundle);
						super.onPostCreate(savedBundle);
					}
				}
				if (pendingStart) {
					pendingStart = false;
					super.onStart();
				}
				super.onNewIntent(intent);
			} finally {
				LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			// The intent is kept for onResume and is also passed to super right away.
			pendingIntent = intent;
			super.onNewIntent(intent);
		}
	}

	/**
	 * This is an override of the Android applications onPause method.
	 */
	@Override
	protected void onPause() {
		// The prompt state is cleared before pausing, and exitScope runs in finally even if
		// super.onPause throws.
		LockSmithWrapper.updatePromptState(false);
		try {
			if (lockBypassed == true) {
				super.onPause();
			} else {
				super.onPause();
			}
		} finally {
			LockSmithHelper.KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Without a valid key, post-create still reaches super with null state before the activity
		// finishes.
		if (LockSmithWrapper.hasValidKey == false) {
			super.onPostCreate(null);
			super.finish();
		} else {
			if (pendingCreate == true) {
				super.onPostCreate(savedInstanceState);
			} else {
				super.onPostCreate(savedInstanceState);
			}
		}
	}

    @Override
    protected void onPostResume() {
        if (lockBypassed == true) {
            super.onPostResume();
        } else {
            super.onPostResume();
        }
    }

	@Override
	protected void onRestart() {
		if ((LockSmithWrapper.hasValidKey == true)
				&& (LockSmithHelper.KeyManager.checkActivity(this))) {
			LockSmithWrapper.invokeApplicationOnCreate();
			try {
				if (pendingCreate) {
					pendingCreate = false;
					if (hasPersistableState) {
						LockSmithWrapper.callOnCreate(
								this,
								savedBundle,
								(PersistableBundle) savedPersistableBundle);
						LockSmithWrapper.callOnPostCreate(this,
								savedBundle, (PersistableBundle) savedPersistableBundle);
					} else {
						onCreateContent(savedBundle);
						super.onPostCreate(savedBundle);
					}
				}
				// A deferred start is replayed and at once matched by a stop, leaving the base
				// class stopped, as Android expects before onRestart leads into onStart.
				if (pendingStart) {
					pendingStart = false;
					super.onStart();
					super.onStop();
				}
				super.onRestart();
			} finally {
				LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			super.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * This is an override of the Android applications onResume method.
	 */
	@Override
	protected void onResume() {
		if (!this.isFinishing()) {
			LockSmithWrapper.updatePromptState(true);
		}
		PowerManager powerMgr = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// Deferred work runs only when the activity is not finishing, the screen is on, the key is
		// valid and checkActivity passes. Otherwise super.onResume still runs, but lockBypassed is
		// set.
		if (!this.isFinishing() && powerMgr.isScreenOn()
				&& LockSmithWrapper.hasValidKey == true
				&& LockSmithHelper.KeyManager.checkActivity(this)) {
			LockSmithWrapper.invokeApplicationOnCreate();
			if (pendingCreate) {
				pendingCreate = false;
				if (hasPersistableState) {
					LockSmithWrapper.callOnCreate(
							this,
							savedBundle,
							(PersistableBundle) savedPersistableBundle);
					LockSmithWrapper.callOnPostCreate(this,
							savedBundle, (PersistableBundle) savedPersistableBundle);
				} else {
					onCreateContent(savedBundle);
					super.onPostCreate(savedBundle);
				}
			}
			if (pendingStart) {
				pendingStart = false;
				super.onStart();
			}
			// A held intent is delivered after create and start and before super.onResume,
			// matching Android's order of onNewIntent before onResume.
			if (pendingIntent != null) {
				super.onNewIntent(pendingIntent);
				pendingIntent = null;
			}
			// Cleared here so that onSaveInstanceState keeps the saved state after a resume that
			// passed the checks.
			lockBypassed = false;
			LockSmithWrapper.applySecureFlag(this.getWindow());
			super.onResume();
	    } else {
			if (!powerMgr.isScreenOn()) {
				Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}
			lockBypassed = true;
			super.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// After a bypassed resume, the saved bundle is dropped, and savedStateSuppressed makes
		// onCreate ignore the incoming state.
		if (lockBypassed == true) {
			savedStateSuppressed = true;
			savedBundle = null;
			super.onSaveInstanceState(outState);
		} else {
			savedStateSuppressed = false;
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onStart() {
		if ((LockSmithWrapper.hasValidKey == true)
				&& (LockSmithHelper.KeyManager.enterScope(this, true))) {
			try {
				pendingStart = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (pendingCreate) {
					pendingCreate = false;
					if (hasPersistableState) {
						LockSmithWrapper.callOnCreate(
								this,
								savedBundle,
								(PersistableBundle) savedPersistableBundle);
						LockSmithWrapper.callOnPostCreate(this,
								savedBundle, (PersistableBundle) savedPersistableBundle);
					} else {
						onCreateContent(savedBundle);
						super.onPostCreate(savedBundle);
					}
				}
				super.onStart();
			} finally {
				LockSmithHelper.KeyManager.exitScope();
			}
		} else {
			// Marks the start for replay by onRestart, onResume or onNewIntent; super.onStart
			// still runs now.
			pendingStart = true;
			super.onStart();
		}
	}

	@Override
	protected void onStop() {
		LockSmithWrapper.updatePromptState(false);
		if (lockBypassed == true) {
			super.onStop();
		} else {

			super.onStop();

		}
		Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		if (LockSmithWrapper.hasValidKey == false) {
			super.onTitleChanged(title, color);
			super.finish();
		} else if (pendingCreate == true) {
			super.onTitleChanged(title, color);
		} else {
			super.onTitleChanged(title, color);
		}
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key event is reported to the key manager before normal handling.
		LockSmithHelper.KeyManager.noteUserActivity();
		super.onUserInteraction();
	}


}
