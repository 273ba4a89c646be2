/*
 * Holds back the normal activity lifecycle until a LockSmith check passes, and provides the base
 * for screens that show tabs. Each lifecycle override first checks LockSmithWrapper.hasValidKey
 * and the KeyManager scope or activity check. If the check fails, it either finishes the activity
 * or records what it skipped in the pending flags and fields, then calls only the plain super
 * method. A later callback whose check passes replays the skipped steps in order (create,
 * post-create, start, new intent) before doing its own work. Subclasses choose tabs or no tabs,
 * and supply their tabs through addTabs.
 */
package com.cymelia.mobileprint;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.google.android.gms.common.api.GoogleApiClient;
import controls.TabPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class TabHostBasicActivity extends BasicActivity {

    // Lifecycle calls deferred until the LockSmith check passes
    private transient Intent pendingIntent;
    /**
     * Set by onResume when its checks fail. While it is true, onPostResume, onPause, onStop and
     * onSaveInstanceState skip their perform helpers and call super directly.
     */
    private transient boolean resumeSkipped;
    /**
     * True once onCreate has been deferred. onStart, onNewIntent, onResume and onRestart then run
     * performCreate and performPostCreate once and clear the flag. onPostCreate, onTitleChanged
     * and onDestroy also read it.
     */
    private transient boolean pendingCreate;
    private transient boolean pendingStart;
    /**
     * Set when state is saved while resumeSkipped is true. The next onCreate that passes its
     * checks then builds with a null bundle instead of the one it was given.
     */
    private transient boolean restoringState;
    /**
     * Chooses between replaying through LockSmithWrapper.callOnCreate with the persistable state
     * and replaying locally with savedState alone.
     */
    private transient boolean hasPersistentState;
    /**
     * The bundle kept from a deferred onCreate for later replay. onSaveInstanceState clears it
     * when resume was skipped.
     */
    private transient Bundle savedState;
    private transient Object savedPersistentState;

    /**
     * Every fragment attached to this activity, held weakly so the list does not keep a fragment
     * alive. Nothing removes entries, so get() on an old entry can return null.
     */
    private List<WeakReference<Fragment>> _fragments = new ArrayList<WeakReference<Fragment>>();
    public ViewPager viewPager;
    /**
     * Connected in performStart and disconnected in every onStop path. It is only used when a
     * subclass assigns it.
     */
    protected GoogleApiClient _locationClient;
    private TabWidget widget;
    protected TabPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failed key check still calls super.onCreate, with no saved state, before finish.
		if (!LockSmithWrapper.ensureKeyOrBlock(this))
		{
			super.onCreate(null);
			
			super.finish();
			return;
		}
		else if (!com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true))
		{
			// Deferral path: nothing is built here. The bundle is kept so a later callback can
			// pass it to performCreate.
			pendingCreate = true;
			savedState = savedInstanceState;
			return;
		}
		
		try
		{
			pendingCreate = false;

			LockSmithWrapper.invokeApplicationOnCreate();

			// If state was saved while resume was skipped, restoring from that bundle is avoided
			// and the screen is built fresh.
			performCreate(restoringState ? null : savedInstanceState);

			LockSmithWrapper.applySecureFlag(this.getWindow());
		}
		finally
		{
			// Runs even if creation throws, so every successful enterScope above is paired with
			// exitScope.
			com.valmelix.locksmith.LockSmithHelper.KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (!LockSmithWrapper.hasValidKey) {
			super.onPostCreate(null);
			super.finish();
			return;
		}
		
		// While creation is still deferred, only the base post-create runs. The deferred
		// performPostCreate is replayed later together with performCreate.
		if (pendingCreate)
			super.onPostCreate(savedInstanceState);
		else
			performPostCreate(savedInstanceState);
	}
	private void performPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}
	
    private void performCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up after super.onCreate, which uses the tab layout picked by
        // getChildLayout when tabs are enabled.
        if(isTabEnabled()) {
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
            widget = (TabWidget) findViewById(android.R.id.tabs);
            // setup() has to run before the adapter wraps the TabHost and before addTabs adds tabs
            // to it.
            tabHost.setup();
            adapter = new TabPagerAdapter(this, this.getFragmentManager(), viewPager, tabHost);
            addTabs();
            // Tabs are added before the adapter is attached, and saved state is handed to the
            // adapter only after it is attached.
            viewPager.setAdapter(adapter);
            adapter.restoreState(savedInstanceState);
        } else {
            initActOnlyIfTabDisabled();
       }
    }

    protected void initActOnlyIfTabDisabled(){

    }

    /**
     * Tab screens always use tabhost_layout, which holds the viewpager, tabHost and tabs ids that
     * performCreate looks up.
     */
    @Override
    protected int getChildLayout()
    {
        if(isTabEnabled())
            return R.layout.tabhost_layout;
        else
            return super.getChildLayout();
    }

    private void performSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewPager is only set when tabs are enabled and creation has run. Otherwise no
        // "selectedTab" entry is written.
        if (viewPager != null) {
            int pos = viewPager.getCurrentItem();
            outState.putInt("selectedTab", pos);
        }
    }

    protected abstract boolean isTabEnabled();

    protected abstract void addTabs();

    protected View createTabCustomView(int titleResId , int drawableResId)
    {
        // The layout is inflated against the tab widget but not attached (attachToRoot is false).
        // widget is null until performCreate has run with tabs enabled.
        View tabView = getLayoutInflater().inflate(R.layout.tab_indicator_lay, widget, false);
        ImageView iv1 = (ImageView) tabView.findViewById(R.id.imageView1);
        TextView tv = (TextView) tabView.findViewById(R.id.textView1);
        tv.setText(titleResId);
        iv1.setImageResource(drawableResId);
        return tabView;
    }

    protected View createTabCustomView(int titleResId)
    {
        View tabView = getLayoutInflater().inflate(R.layout.tab_indicator_lay, widget, false);
        ImageView iv1 = (ImageView) tabView.findViewById(R.id.imageView1);
        // The title-only variant hides the icon, so the indicator shows just the text.
        iv1.setVisibility(View.GONE);
        TextView tv = (TextView) tabView.findViewById(R.id.textView1);
        tv.setText(titleResId);
        return tabView;
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // The fragment is registered after the base attach has finished.
        _fragments.add(new WeakReference<Fragment>(fragment));
    }

    protected List<WeakReference<Fragment>> getAllFragments()
    {
        // Returns the live list itself, so callers see later attachments and any entries that have
        // been cleared.
        return _fragments;
    }

	@Override
	public void onStart() {
		// A failed check still calls super.onStart and marks the start as pending. Later,
		// onNewIntent or onResume runs performStart, or onRestart runs performStart followed by
		// performStop.
		if (!LockSmithWrapper.hasValidKey || !com.valmelix.locksmith.LockSmithHelper.KeyManager.enterScope(this, true)) {
			pendingStart = true;
			super.onStart();
			return;
		}

		try
		{
			pendingStart = false;
			LockSmithWrapper.invokeApplicationOnCreate();
			
			// Replays a deferred create, then post-create, before starting, so the views exist
			// when performStart runs.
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
        // The location client is connected only after the base start. The matching disconnect
        // happens in onStop.
        if(_locationClient !=null)
            _locationClient.connect();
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
		// When resume was skipped, the base post-resume still runs. Only the perform helper is
		// bypassed.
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
		// Uses checkActivity rather than enterScope. A failure keeps the intent so onResume can
		// deliver it through performNewIntent once the checks pass.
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

			// A start deferred by onStart is completed before the intent is delivered, so delivery
			// happens in started state.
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
	public void onStop() {
		LockSmithWrapper.updatePromptState(false);

		// Both branches disconnect the location client before super.onStop, so a connection made
		// in performStart never outlives the stop.
		if (resumeSkipped)
		{
			if(_locationClient !=null)
				_locationClient.disconnect();
			super.onStop();
		}
		else
			performStop();
		
		com.valmelix.logger.Logger.flushLogs();
	}
	private void performStop()
	{
        if(_locationClient !=null)
            _locationClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onResume() {
		if (!this.isFinishing())
			LockSmithWrapper.updatePromptState(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Resume work needs all four conditions: not finishing, screen on, LockSmithWrapper.hasValidKey, and
		// the check passing. Otherwise resumeSkipped sends onPostResume, onPause, onStop and
		// onSaveInstanceState down their plain super paths.
		if (!this.isFinishing() && pm.isScreenOn() && LockSmithWrapper.hasValidKey && com.valmelix.locksmith.LockSmithHelper.KeyManager.checkActivity(this))
		{
			// Replay order here is create, start, pending intent and then resume, which follows
			// the lifecycle order a normal launch would have had.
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

			if (pendingIntent != null)
			{
				performNewIntent(pendingIntent);
				pendingIntent = null;
			}
			
			// Cleared before performResume so that the following onPostResume, onPause and onStop
			// take their perform paths.
			resumeSkipped = false;

			LockSmithWrapper.applySecureFlag(this.getWindow());

			performResume();
		}
		else
		{
			if (!pm.isScreenOn())
				com.valmelix.logger.Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			
			// The base onResume still runs, while resumeSkipped sends the later callbacks to their
			// plain super paths until a resume succeeds.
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
		// With resume skipped, the base save runs without "selectedTab", and the kept bundle is
		// dropped. restoringState makes the next checked onCreate start without state.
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

			// A start deferred from an earlier cycle runs and is stopped at once, so the activity
			// is stopped again before performRestart. The location client is connected by
			// performStart and disconnected by performStop.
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
	}

	@Override
	protected void onDestroy() {
		// Takes the perform path only when creation actually ran with a valid key.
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
		// When LockSmithWrapper.hasValidKey is false the result is dropped entirely, super included.
		if (LockSmithWrapper.hasValidKey)
		{
			LockSmithWrapper.updatePromptState(true);
			
			// This request code is handled here and never reaches super. Result 1 finishes.
			// Results 2 to 4 show the prompt with data's URI string and then finish. Any other
			// result code is ignored.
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
				// For every other request, revokeOutputGrant runs before the base delivery of the
				// result.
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
