/*
 * Shows the unlock-printer settings fragment behind the same LockSmith lifecycle gating as the tab
 * base. Each callback checks LockSmithWrapper.hasValidKey and KeyManager first. Callbacks skipped
 * because of a failed check are recorded in the pending fields. A later callback that passes the
 * check replays them in order (create, post-create, start, new intent). performCreate puts a
 * Settings_UnlockPrinterFragment into content_frame under the CLIP tag. performRestart later finds
 * it by that tag again.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.fragments.Settings_UnlockPrinterFragment;

public class UnlockActivity extends BasicActivity {

    /**
     * The same tag is used to add the fragment in initContent and to find it in performRestart, so
     * the two values have to stay equal.
     */
    private static final String CLIP = "_clipbrd";

    // Lifecycle calls deferred until the LockSmith check passes
    private transient Intent pendingIntent;
    /**
     * When true, later lifecycle callbacks skip their perform helpers and call super directly.
     */
    private transient boolean resumeSkipped;
    /**
     * Marks a deferred onCreate that onStart, onNewIntent, onResume or onRestart replays once.
     */
    private transient boolean pendingCreate;
    private transient boolean pendingStart;
    /**
     * Makes the next checked onCreate ignore its bundle after a save that happened while resume
     * was skipped.
     */
    private transient boolean restoringState;
    private transient boolean hasPersistentState;
    /**
     * The deferred onCreate bundle that is replayed into performCreate.
     */
    private transient Bundle savedState;
    private transient Object savedPersistentState;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		if (!LockSmithWrapper.ensureKeyOrBlock(this))
		{
			super.onCreate(null);
			
			super.finish();
			return;
		}
		else if (!com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true))
		{
			// Deferral: the bundle is kept and nothing is built until a later callback passes its
			// check.
			pendingCreate = true;
			savedState = savedInstanceState;
			return;
		}
		
		try
		{
			pendingCreate = false;

			LockSmithWrapper.invokeApplicationOnCreate();

			// A bundle saved while resume was skipped is replaced by null, so the fragment is
			// added fresh.
			performCreate(restoringState ? null : savedInstanceState);

			LockSmithWrapper.applySecureFlag(this.getWindow());
		}
		finally
		{
			// Pairs with the enterScope that succeeded above, even when creation throws.
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}

    private void performCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The fragment is added before the title is set.
        initContent(savedInstanceState);
        getActionBar().setTitle(R.string.SDE_UNLOCK_PRINTER);
	}

    private void initContent(Bundle savedInstanceState)
    {
        // replace removes whatever is in content_frame, so a rebuild leaves only one fragment
        // there under CLIP. commit is asynchronous, so the fragment is added after this method
        // returns.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new Settings_UnlockPrinterFragment(), CLIP)
                .commit();
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Without a valid key, the activity is finished after the base post-create.
		if (!LockSmithWrapper.hasValidKey)
		{
			super.onPostCreate(null);
			super.finish();
			return;
		}
		
		// Post-create is replayed together with the deferred create, so only the base call runs
		// here.
		if (pendingCreate)
			super.onPostCreate(savedInstanceState);
		else
			performPostCreate(savedInstanceState);
	}
	private void performPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// A failed check still runs the base start and leaves pendingStart set for onNewIntent,
		// onResume or onRestart.
		if (!LockSmithWrapper.hasValidKey || !com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true)) {
			pendingStart = true;
			super.onStart();
			return;
		}
		
		try
		{
			pendingStart = false;

			LockSmithWrapper.invokeApplicationOnCreate();

			// Replays a deferred create and post-create before starting, so the fragment is in
			// place.
			if (pendingCreate)
			{
				pendingCreate = false;

				if (hasPersistentState)
				{
					LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle)savedPersistentState);
					LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle)savedPersistentState);
				}
				else
				{
					performCreate(savedState);
					performPostCreate(savedState);
				}
			}

			performStart();
		}
		finally
		{
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}
	private void performStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		performRestoreInstanceState(savedInstanceState);
	}
	private void performRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		// Only the perform helper is bypassed when resume was skipped.
		if (resumeSkipped)
			super.onPostResume();
		else
			performPostResume();
	}
	private void performPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A failed check stores the intent for onResume to deliver later.
		if (!LockSmithWrapper.hasValidKey || !com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this)) {
			pendingIntent = intent;
			super.onNewIntent(intent);
			return;
		}
		
		try
		{
			pendingIntent = null;

			LockSmithWrapper.invokeApplicationOnCreate();

			if (pendingCreate)
			{
				pendingCreate = false;

				if (hasPersistentState)
				{
					LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle)savedPersistentState);
					LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle)savedPersistentState);
				}
				else
				{
					performCreate(savedState);
					performPostCreate(savedState);
				}
			}

			// A deferred start is finished before the intent is delivered.
			if (pendingStart)
			{
				pendingStart = false;
				performStart();
			}

			performNewIntent(intent);
		}
		finally
		{
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}
	private void performNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		LockSmithWrapper.updatePromptState(false);

		// Both paths end in super.onStop. The logs are flushed afterwards in either case.
		if (resumeSkipped)
			super.onStop();
		else
			performStop();

		com.valmelix.logger.Logger.flushLogs();
	}
	private void performStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume() {
		if (!this.isFinishing())
			LockSmithWrapper.updatePromptState(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Resume work requires all four conditions: not finishing, screen on, a valid key, and a
		// passing activity check.
		if (!this.isFinishing() && pm.isScreenOn() && LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this))
		{
			LockSmithWrapper.invokeApplicationOnCreate();

			if (pendingCreate)
			{
				pendingCreate = false;

				if (hasPersistentState)
				{
					LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle)savedPersistentState);
					LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle)savedPersistentState);
				}
				else
				{
					performCreate(savedState);
					performPostCreate(savedState);
				}
			}

			if (pendingStart)
			{
				pendingStart = false;
				performStart();
			}

			// The stored intent is delivered once and then cleared, so a later resume does not
			// deliver it again.
			if (pendingIntent != null)
			{
				performNewIntent(pendingIntent);
				pendingIntent = null;
			}
			
			// Cleared before performResume so the following callbacks take their perform paths.
			resumeSkipped = false;

			LockSmithWrapper.applySecureFlag(this.getWindow());

			performResume();
		}
		else
		{
			if (!pm.isScreenOn())
				com.valmelix.logger.Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			
			// The base resume still runs. resumeSkipped routes the later callbacks to their plain
			// super paths.
			resumeSkipped = true;
			super.onResume();
		}
	}
	private void performResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A skipped resume drops the kept bundle and marks the next create to start without state.
		if (resumeSkipped)
		{
			restoringState = true;
			savedState = null;
			super.onSaveInstanceState(outState);
		}
		else
		{
			restoringState = false;
			performSaveInstanceState(outState);
		}
	}
	private void performSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		LockSmithWrapper.updatePromptState(false);

		try
		{
			if (resumeSkipped)
				super.onPause();
			else
				performPause();
		}
		finally
		{
			// exitScope runs even if the pause throws.
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}
	private void performPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart() {
		if (!LockSmithWrapper.hasValidKey || !com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this))
		{
			super.onRestart();
			return;
		}
		
		LockSmithWrapper.invokeApplicationOnCreate();

		try
		{
			if (pendingCreate)
			{
				pendingCreate = false;

				if (hasPersistentState)
				{
					LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle)savedPersistentState);
					LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle)savedPersistentState);
				}
				else
				{
					performCreate(savedState);
					performPostCreate(savedState);
				}
			}

			// A start left pending is run and stopped again at once, so the activity is stopped
			// before the restart.
			if (pendingStart)
			{
				pendingStart = false;
				performStart();
				performStop();
			}

			performRestart();
		}
		finally
		{
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}
	private void performRestart()
	{
		super.onRestart();
        // Relies on the fragment that initContent added under CLIP being present by the time of
        // the restart. findFragmentByTag returns null otherwise, and this cast line would then
        // throw.
        Settings_UnlockPrinterFragment fragment = (Settings_UnlockPrinterFragment) getFragmentManager().findFragmentByTag(CLIP);
        fragment.setRetainInstance(true);

	}

	@Override
	protected void onDestroy() {
		// The perform path runs only when creation actually happened with a valid key.
		if (LockSmithWrapper.hasValidKey && !pendingCreate)
			performDestroy();
		else
			super.onDestroy();
	}
	private void performDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// A title change without a valid key finishes the activity after the base call.
		if (!LockSmithWrapper.hasValidKey)
		{
			super.onTitleChanged(title, color);
			super.finish();
			return;
		}
		
		if (pendingCreate)
			super.onTitleChanged(title, color);
		else
			performTitleChanged(title, color);
	}
	private void performTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
	}

	@Override
	public void onUserInteraction() {
		// Each user interaction is reported to KeyManager before the base handler runs.
		com.valmelix.locksmith.LockSmithHelper.KeyManager.noteUserActivity();
		performUserInteraction();
	}
	private void performUserInteraction()
	{
		super.onUserInteraction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LockSmithWrapper.hasValidKey)
        {
            LockSmithWrapper.updatePromptState(true);

            // This request code never reaches super. Result 1 finishes. Results 2 to 4 show the
            // prompt with data's URI string and then finish. Other result codes are ignored.
            if (requestCode ==65281)
            {
                if (resultCode ==1)
                    super.finish();
                else if (resultCode ==2 || resultCode ==3 || resultCode ==4)
                {
                    LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                }
            }
            else
            {
                // For every other request code, revokeOutputGrant runs first and then the base
                // delivery.
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                performActivityResult(requestCode, resultCode, data);
            }
        }
	}
	private void performActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}
