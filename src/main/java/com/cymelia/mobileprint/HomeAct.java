/*
 * Builds the home list and decides where each start goes next. showHome fills two parallel lists,
 * titles and intents, so the position of a click picks its intent. It runs from onCreate when the
 * key scope opens, or later from onResume once a key is valid, and homeShown stops onResume and
 * onNewIntent from acting before it has run. route then sends the user to sign-in or to the screen
 * a notification names. onActivityResult handles the wrapper's password answer, the return from
 * getting started and a sign-in result.
 */
package com.cymelia.mobileprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.app.MobileUploadApp;
import com.cymelia.mobileprint.manager.CloudAuthenticator;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.FileStorage;

import java.util.ArrayList;
import java.util.List;

import controls.ItemListAdapter;

/**
 * Home screen and launcher. The first run opens the getting-started pages; a cloud user without a
 * sign-in, or one sent back with "logout", is asked to sign in. The list opens the other screens.
 * Like the other screens it does its work only while the wrapper holds a key.
 */
public class HomeAct extends BasicActivity implements AdapterView.OnItemClickListener {

	/**
	 * The result for this code is what triggers routing after a first run.
	 */
	private static final int GETTING_STARTED_REQUEST = 101;

	/**
	 * entries and targets must keep the same length and order, because onItemClick looks a target
	 * up by the position of the clicked row.
	 */
	private final List<DeviceEntry> entries = new ArrayList<DeviceEntry>();
	private final List<Intent> targets = new ArrayList<Intent>();
	/**
	 * Set at the start of showHome, so the list is built only once for each instance.
	 */
	private boolean homeShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			super.finish();
			return;
		}
		try {
			// When the scope does not open, the screen stays empty; onResume builds the home list
			// later, once a key is valid.
			if (KeyManager.enterScope(this, true)) {
				showHome();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Home work held back while the key was missing runs once it is there
		if (!homeShown && !isFinishing() && LockSmithWrapper.hasValidKey) {
			try {
				// exitScope follows checkActivity on every path, as it does after enterScope in
				// onCreate.
				if (KeyManager.checkActivity(this)) {
					showHome();
				}
			} finally {
				KeyManager.exitScope();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newer intent, which is the one the return from
		// getting started routes.
		setIntent(intent);
		// Before the home is shown, the new intent is not routed here; showHome routes getIntent
		// itself.
		if (homeShown) {
			route(intent);
		}
	}

	private void showHome() {
		LockSmithWrapper.invokeApplicationOnCreate();
		homeShown = true;

		addEntry(R.string.SDE_PRINTERS, new FPIntent(this, SearchDevicesActivity.class)
				.putExtra("select_device_mode", false));
		addEntry(R.string.SDE_DOCUMENTS, new FPIntent(this, Documents.class));
		addEntry(R.string.SDE_WEBPAGE, new FPIntent(this, WebCaptureActivity.class));
		addEntry(R.string.SDE_CLIPBOARD, new FPIntent(this, ClipboardActivity.class));
		addEntry(R.string.SDE_EMAIL2, new FPIntent(this, EmailActivity.class));
		addEntry(R.string.SDE_ADD_EMAIL_ACCOUNT, new FPIntent(this, EmailActivity.class)
				.putExtra("_show_eml_settigns", true));
		addEntry(R.string.SDE_SEND_EMAIL1, new FPIntent(this, ForwardEmailActivity.class));
		// The job status tabs add their filter to the extras, so there must be some
		addEntry(R.string.SDE_JOB_STATUS, new FPIntent(this, JobStatusActivity.class).putExtras(new Bundle()));
		addEntry(R.string.SDE_UNLOCK_PRINTER, new FPIntent(this, UnlockActivity.class));
		addEntry(R.string.SDE_PREFERENCES, new FPIntent(this, UserPrintPreferencesActivity.class));
		addEntry(R.string.SDE_SETTINGS, new FPIntent(this, SettingsActivity.class));
		addEntry(R.string.SDE_HOW_TO_PRINT, new FPIntent(this, GettingStartedActivity.class));
		// This row is added by hand because its title joins two strings with " - ", which addEntry
		// cannot do.
		entries.add(new DeviceEntry(getString(R.string.SDE_HOW_TO_PRINT) + " - " + getString(R.string.SDE_EMAIL2), 0));
		targets.add(new FPIntent(this, EmailHelpActivity.class));

		// The list is added to the base layout's content frame rather than to a layout of its own.
		ListView list = new ListView(this);
		list.setAdapter(new ItemListAdapter(this, entries));
		list.setOnItemClickListener(this);
		((ViewGroup) findViewById(R.id.content_frame)).addView(list);

		// On a first run the getting-started pages open, and routing waits for their result.
		// setHowToPrint is false here, while the list's help row sets it true.
		if (!AppState.getInstance().getPreferences().getBoolean("RanBefore", false)) {
			ActivityUtils.setHowToPrint(false);
			LockSmithWrapper.startActivityForResultCompat(this,
					new FPIntent(this, GettingStartedActivity.class), GETTING_STARTED_REQUEST);
		} else {
			route(getIntent());
		}
	}

	private void addEntry(int titleResId, Intent target) {
		entries.add(new DeviceEntry(getString(titleResId), 0));
		targets.add(target);
	}

	/**
	 * Sign-in when it is due, else the screen a notification names.
	 */
	private void route(Intent intent) {
		// Sign-in takes priority: a "logout" extra, or a cloud user who is not signed in, opens
		// login, and any notification target in the intent is dropped.
		if (intent.getBooleanExtra("logout", false)
				|| (AppState.getInstance().getUser().isCloudUser() && !ActivityUtils.isLoggedIn())) {
			// Removing "logout" stops a later route of the same intent from opening sign-in again.
			intent.removeExtra("logout");
			IntentLauncher.startLogin(this);
		} else if ("_documents".equals(intent.getStringExtra(MobileUploadApp.RESULT_NOTIFICATION_EXTRA))) {
			LockSmithWrapper.startActivityCompat(this, new FPIntent(this, Documents.class));
		} else if ("_public".equals(intent.getStringExtra(MobileUploadApp.RESULT_NOTIFICATION_EXTRA))) {
			LockSmithWrapper.startActivityCompat(this, new FPIntent(this, JobStatusActivity.class).putExtras(new Bundle()));
		}
		// The notification extra is cleared on every path, so each notification opens its screen
		// only once.
		intent.removeExtra(MobileUploadApp.RESULT_NOTIFICATION_EXTRA);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent target = targets.get(position);
		// Only the help row's target is GettingStartedActivity, so setHowToPrint is true for that
		// row and false for every other one.
		ActivityUtils.setHowToPrint(target.getComponent().getClassName().equals(GettingStartedActivity.class.getName()));
		// A copy of the stored intent is started, so the intent kept in targets is not changed.
		LockSmithWrapper.startActivityCompat(this, new Intent(target));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a valid key every result is ignored, including those from the wrapper.
		if (!LockSmithWrapper.hasValidKey) {
			return;
		}
		LockSmithWrapper.updatePromptState(true);
		// Answer of the wrapper's password prompt. 1 closes the screen; 2, 3 and 4 first show the
		// MDM prompt with the returned data and then close; any other code leaves the screen open.
		// None of these answers reaches the code below.
		if (requestCode == LockSmithWrapper.PASSWORD_REQUEST_CODE) {
			if (resultCode == 1) {
				super.finish();
			} else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
				LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
				super.finish();
			}
			return;
		}
		// Every other result passes through revokeOutputGrant before it is handled.
		LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
		if (requestCode == GETTING_STARTED_REQUEST) {
			route(getIntent());
		} else if (requestCode == 108 && resultCode == RESULT_OK) {
			// the signed-in account becomes the app's user, kept for the next start
			CloudAuthenticator.storeAuthDetails(this, (AccountInfo) data.getSerializableExtra("account_info"));
			// Written after storeAuthDetails, so the stored text describes the user that has just
			// been set.
			FileStorage.writeBytes(this, "cloudprint_store", AppState.getInstance().getUser().toString().getBytes());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		// The prompt state is false while paused and is set true again by the next result.
		LockSmithWrapper.updatePromptState(false);
		super.onPause();
	}

	@Override
	public void onUserInteraction() {
		KeyManager.noteUserActivity();
		super.onUserInteraction();
	}
}
