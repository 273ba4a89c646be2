/*
 * Hosts the email flow. It fetches the user's default account through a lazily built EmailManager,
 * then shows a settings, list or preview fragment in content_frame, depending on whether settings
 * were requested and whether the account has credentials. The manager reports back through this
 * activity's listener methods, which toggle the progress spinner and swap fragments. When no
 * account exists, server-provided settings are fetched if the user info enables it; otherwise the
 * settings screen opens empty. Lifecycle callbacks use the same key gating, deferral and replay as
 * the document screen, so delegateStart, which starts the account fetch, runs only after the gate
 * passes.
 */
package com.cymelia.mobileprint;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Window;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.email.EmailMessage;
import com.cymelia.mobileprint.email.EmailServerInfo;
import com.cymelia.mobileprint.email.fragments.EmailListFragment;
import com.cymelia.mobileprint.email.fragments.EmailPreviewFragment;
import com.cymelia.mobileprint.email.fragments.EmailSettingsFragment;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.EmailManager;

import java.util.List;

/**
 * Email screen that shows settings, a message list or a preview in content_frame. Its lifecycle
 * uses the same LockSmithWrapper and KeyManager gating, so account loading in delegateStart runs only
 * with a valid key and an unlocked session.
 */
public class EmailActivity extends BasicActivity implements EmailListListener,
        EmailAccountListener, EmailSelectionHandler, AccountCallback,
        EmailResultCallback {

	/**
	 * Native library name passed to AppStorage.loadLibrary when the class initializes.
	 */
	public static final String CHILKATMAIL = "chilkatemail";

	private static final String TAG = FPReflect.getSimpleName(EmailActivity.class);

	private transient Intent pendingIntent;
	private transient boolean unwrapped;
	private transient boolean createDeferred;
	private transient boolean startDeferred;
	private transient boolean savedUnwrapped;
	private transient boolean restoreWithPersistent;
	private transient Bundle savedBundle;
	private transient Object savedPersistentBundle;

	static {
		try {
			// A load failure is logged instead of thrown, so class initialization still completes.
			AppStorage.loadLibrary(CHILKATMAIL);
		} catch (UnsatisfiedLinkError ule) {
			Logger.e(TAG, ule.getMessage());
		}
	}

	@Override
	public void onTaskStart() {
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onTaskFinish() {
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Current account, replaced by whichever callback last produced one. hasCredentials reads it
	 * without a null check.
	 */
	private EmailAccount _emailAccount = null;

	@Override
	public void onCallFailed(CallFailure error) {
		setProgressBarIndeterminateVisibility(false);
		emailSettings();
	}

	@Override
	public void emailServerInfoRetrieved(EmailServerInfo emailServerInfo) {
		setProgressBarIndeterminateVisibility(false);
		// A null result only stops the spinner. Otherwise a new account for the current user id
		// receives the server settings and is shown in the settings screen.
		if (emailServerInfo != null) {
			SecurityHelper mSecurity = new SecurityHelper(this);
			_emailAccount = new EmailAccount(mSecurity.getUserId());
			_emailAccount.setEmailServerInfo(emailServerInfo);
			displayEmailSettings();
		}
	}

	/**
	 * Each fragment is created once and reused, so repeated navigation swaps the same instances in
	 * and out of content_frame.
	 */
	private EmailSettingsFragment settingsFragment = null;
	private EmailListFragment listFragment = null;
	private EmailPreviewFragment previewFragment = null;

	private EmailManager emailManager;
	/**
	 * Overwritten in delegateCreate from the launching intent; it stays true only until then.
	 */
	private boolean _showEmailSettings = true;

	@Override
	public void onAsyncTaskStart() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void onAsyncTaskFinish() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onCallFailed(String _msg) {
		setProgressBarIndeterminateVisibility(false);
		// A null message shows a no-connection dialog. The text no_default_account shows nothing.
		// Any other text is shown as is. Every case then falls through to noDefaultAccount.
		if (_msg == null) {
			AppServices.showMessageDialog(this, R.string.SDE_UNABLE_CONNECT_SERVER);
		} else if (!_msg.equals("no_default_account")) {
			AppServices.showMessage(this, _msg);
		}
		noDefaultAccount();
	}

	@Override
	public void emailAccountsRetrieved(List<EmailAccount> emailAccountList) {
		// Only the first account is used. With the settings flag set, or with missing credentials,
		// it opens settings with that account; otherwise it goes straight to the message list. A
		// null or empty list changes nothing.
		if (emailAccountList != null && !emailAccountList.isEmpty()) {
			_emailAccount = emailAccountList.get(0);
			if (_showEmailSettings || !hasCredentials()) {
				emailSettings().setAccount(_emailAccount);
			} else {
				displayEmails();
			}
		}
	}

	private void noDefaultAccount() {
		// The user-info flag chooses between fetching server-provided settings, answered in
		// emailServerInfoRetrieved, and opening blank settings.
		if (_appState.getUserInfo().isEmailServerEnabled()) {
			// look up the email settings from the server
			EmailManager emailManager = getEmailManager();
			emailManager.retrieveEmailServerInfo(this);

		} else {
			emailSettings();
		}
	}

	@Override
	public void emailSelected(EmailMessage emailMessage, CkEmail email) {
		// Acts only when both arguments are non-null. The preview is pushed on the back stack, and
		// the message is handed to it after the commit is queued.
		if (emailMessage != null && email != null) {
			// replace the fragment to display email
			EmailPreviewFragment emailPreviewFragment = getEmailPreviewFragment();
			replaceEmailFragment(getFragmentManager().beginTransaction(),
					emailPreviewFragment).addToBackStack(null).commit();
			emailPreviewFragment.emailSelected(emailMessage, email);
		}
	}

	/**
	 * Built on first use from the app's REST service and database helper, then shared by every
	 * later account and mail call, including the disconnect in delegateDestroy.
	 */
	private EmailManager getEmailManager() {
		if (emailManager == null) {
			emailManager = new EmailManager(_appState.getRestService(),
					getDbHelper());
		}
		return emailManager;
	}

	private boolean hasCredentials() {
		String email = _emailAccount.getEmailAddress();

		// Credentials count as present only with a non-null address and a non-null, non-empty
		// password; an address with an empty password gives false.
		return (email == null || _emailAccount.getPassword() == null || _emailAccount.getPassword().isEmpty())
				? false : true;
	}

	private EmailPreviewFragment getEmailPreviewFragment() {
		if (previewFragment == null) {
			previewFragment = new EmailPreviewFragment();
		}
		return previewFragment;
	}

	private FragmentTransaction replaceEmailFragment(
			FragmentTransaction transaction, Fragment fragment) {
		return transaction.replace(R.id.content_frame, fragment);
	}

	/**
	 * Swaps in the list without a back stack entry, then gives it the current account.
	 */
	private void displayEmails() {
		EmailListFragment listFragment = getEmailListFragment();
		replaceEmailFragment(getFragmentManager().beginTransaction(),
				listFragment).commit();
		listFragment.setEmailAccount(_emailAccount);
	}

	private void displayEmailSettings() {
		EmailSettingsFragment settingsFragment = emailSettings();
		settingsFragment.setAccount(_emailAccount);
	}

	private EmailListFragment getEmailListFragment() {
		if (listFragment == null) {
			listFragment = new EmailListFragment();
		}
		return listFragment;
	}

	/**
	 * Adds the settings fragment only when it is not already added, so repeated calls push at most
	 * one back stack entry while it stays attached. It returns the fragment either way so callers
	 * can set the account.
	 */
	private EmailSettingsFragment emailSettings() {
		EmailSettingsFragment fragment = getEmailSettingsFragment();
		if (!fragment.isAdded()) {
			replaceEmailFragment(getFragmentManager().beginTransaction(), fragment)
					.addToBackStack(null).commit();
		}
		return fragment;
	}

	private EmailSettingsFragment getEmailSettingsFragment() {
		if (settingsFragment == null) {
			settingsFragment = new EmailSettingsFragment();
		}
		return settingsFragment;
	}

	@Override
	public void emailMessagesRetrieved(List<EmailMessage> emailMessages) {
		setProgressBarIndeterminateVisibility(false);
		// A null list leaves the screen unchanged; any non-null list, even an empty one, switches
		// to the message list.
		if (emailMessages != null) {
			displayEmails();
		}
	}

	@Override
	public void emailConnectionSuccessful(EmailAccount account) {
		_emailAccount = account;
		// When the screen was opened for settings, a successful connection ends the activity;
		// otherwise the mail list opens for the connected account.
		if (_showEmailSettings) {
			finish();
		} else {
			displayEmails();
		}
	}

	@Override
	public void emailAccountDeleted(boolean hitError) {
		// The account is fetched again whatever hitError says.
		getDefaultAccount();
	}

	public void emailAccount(EmailAccount account) {
		// A null account triggers the same fallback as a missing default account.
		if (account != null) {
			_emailAccount = account;
			displayEmailSettings();
		} else {
			noDefaultAccount();
		}
	}

	private void getDefaultAccount() {
		EmailManager manager = getEmailManager();
		// Starts the fetch with this activity as listener and turns the spinner on; the listener
		// methods above handle the answer.
		manager.getDefaultEmailAccount(this, _appState.getUserName());
		setProgressBarIndeterminateVisibility(true);
	}

	private void delegateDestroy() {
		// Base destroy first, then every connection the manager holds is closed; if no manager
		// exists yet, one is built here.
		super.onDestroy();
		getEmailManager().disconnectAll();
	}

	private void delegateCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		// Only the presence of the extra matters, not its value; if it is absent, the
		// settings-first path is off.
		_showEmailSettings = i.hasExtra("_show_eml_settigns");
	}

	private void delegateStart() {
		super.onStart();
		// Each gated start shows settings first when requested, then asks for the default account,
		// whose callbacks choose the final screen.
		if (_showEmailSettings) {
			displayEmailSettings();
		}
		getDefaultAccount();
	}

	private void delegateActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void delegateNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void delegatePause() {
		super.onPause();
	}

	private void delegatePostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void delegatePostResume() {
		super.onPostResume();
	}

	private void delegateRestart() {
		super.onRestart();
	}

	private void delegateRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void delegateResume() {
		super.onResume();
	}

	private void delegateSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void delegateStop() {
		super.onStop();
	}

	private void delegateTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
	}

	private void delegateUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arriving without a valid key are dropped, and no delegate runs.
		if (LockSmithWrapper.hasValidKey) {
			LockSmithWrapper.updatePromptState(true);
			// result of the LockSmith prompt itself
			if (requestCode == 65281) {
				// Under this request code, 1 only finishes, while 2, 3 or 4 go to showMdmPrompt
				// with the data string before finishing; other codes do nothing.
				if (resultCode == 1) {
					this.finish();
				} else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
					LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
					this.finish();
				}
			} else {
				LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
				delegateActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Calling super.onCreate(null) satisfies Android's requirement that onCreate reach the
		// base class before finishing.
		if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
			super.onCreate(null);
			this.finish();
		} else if (KeyManager.enterScope(this, true)) {
			try {
				createDeferred = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				// A Bundle saved by the base class during an unwrapped period is ignored.
				delegateCreate(savedUnwrapped ? null : savedInstanceState);
				LockSmithWrapper.applySecureFlag(getWindow());
			} finally {
				KeyManager.exitScope();
			}
		} else {
			// creation runs once the key is available
			createDeferred = true;
			savedBundle = savedInstanceState;
		}
	}

	@Override
	protected void onDestroy() {
		// The delegate, which disconnects mail, runs only when creation actually happened under a
		// valid key.
		if (LockSmithWrapper.hasValidKey && !createDeferred) {
			delegateDestroy();
		} else {
			super.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
			try {
				pendingIntent = null;
				LockSmithWrapper.invokeApplicationOnCreate();
				// Owed create, post-create and start are replayed before the intent, in the order
				// an unblocked launch would use.
				if (createDeferred) {
					createDeferred = false;
					if (restoreWithPersistent) {
						LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
						LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
					} else {
						delegateCreate(savedBundle);
						delegatePostCreate(savedBundle);
					}
				}
				if (startDeferred) {
					startDeferred = false;
					delegateStart();
				}
				delegateNewIntent(intent);
			} finally {
				KeyManager.exitScope();
			}
		} else {
			// The intent waits in pendingIntent until a gated onResume delivers it.
			pendingIntent = intent;
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		LockSmithWrapper.updatePromptState(false);
		try {
			// The branch follows the last onResume; the scope is exited in finally even if pause
			// throws.
			if (unwrapped) {
				super.onPause();
			} else {
				delegatePause();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (!LockSmithWrapper.hasValidKey) {
			super.onPostCreate(null);
			this.finish();
		} else if (createDeferred) {
			super.onPostCreate(savedInstanceState);
		} else {
			delegatePostCreate(savedInstanceState);
		}
	}

	@Override
	protected void onPostResume() {
		if (unwrapped) {
			super.onPostResume();
		} else {
			delegatePostResume();
		}
	}

	@Override
	protected void onRestart() {
		if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
			LockSmithWrapper.invokeApplicationOnCreate();
			try {
				if (createDeferred) {
					createDeferred = false;
					if (restoreWithPersistent) {
						LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
						LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
					} else {
						delegateCreate(savedBundle);
						delegatePostCreate(savedBundle);
					}
				}
				// An owed start is replayed and then stopped at once, so the account fetch in
				// delegateStart runs before this restart.
				if (startDeferred) {
					startDeferred = false;
					delegateStart();
					delegateStop();
				}
				delegateRestart();
			} finally {
				KeyManager.exitScope();
			}
		} else {
			super.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		delegateRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if (!this.isFinishing()) {
			LockSmithWrapper.updatePromptState(true);
		}
		PowerManager powerMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Each condition must hold for the delegates to run. If any fails, resume goes to the base
		// class and unwrapped is set, which also routes pause, post-resume, stop and save past the
		// delegates.
		if (!this.isFinishing() && powerMgr.isScreenOn() && LockSmithWrapper.hasValidKey
				&& KeyManager.checkActivity(this)) {
			LockSmithWrapper.invokeApplicationOnCreate();
			if (createDeferred) {
				createDeferred = false;
				if (restoreWithPersistent) {
					LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
					LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
				} else {
					delegateCreate(savedBundle);
					delegatePostCreate(savedBundle);
				}
			}
			if (startDeferred) {
				startDeferred = false;
				delegateStart();
			}
			// A held intent is delivered after the replays and before delegateResume.
			if (pendingIntent != null) {
				delegateNewIntent(pendingIntent);
				pendingIntent = null;
			}
			unwrapped = false;
			LockSmithWrapper.applySecureFlag(getWindow());
			delegateResume();
		} else {
			if (!powerMgr.isScreenOn()) {
				Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}
			unwrapped = true;
			super.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// An unwrapped save marks the next onCreate to discard the Bundle and clears savedBundle
		// for any replay.
		if (unwrapped) {
			savedUnwrapped = true;
			savedBundle = null;
			super.onSaveInstanceState(outState);
		} else {
			savedUnwrapped = false;
			delegateSaveInstanceState(outState);
		}
	}

	@Override
	public void onStart() {
		// enterScope is tried only when a key is valid. On failure the start is owed, and
		// onRestart, onResume or onNewIntent replay it.
		if (LockSmithWrapper.hasValidKey && KeyManager.enterScope(this, true)) {
			try {
				startDeferred = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (createDeferred) {
					createDeferred = false;
					if (restoreWithPersistent) {
						LockSmithWrapper.callOnCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
						LockSmithWrapper.callOnPostCreate(this, savedBundle, (PersistableBundle) savedPersistentBundle);
					} else {
						delegateCreate(savedBundle);
						delegatePostCreate(savedBundle);
					}
				}
				delegateStart();
			} finally {
				KeyManager.exitScope();
			}
		} else {
			startDeferred = true;
			super.onStart();
		}
	}

	@Override
	protected void onStop() {
		LockSmithWrapper.updatePromptState(false);
		if (unwrapped) {
			super.onStop();
		} else {
			delegateStop();
		}
		// Logs are flushed on every stop, whichever branch ran.
		Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// Losing the key finishes the activity after the base class takes the title; a deferred
		// create also skips the delegate.
		if (!LockSmithWrapper.hasValidKey) {
			super.onTitleChanged(title, color);
			this.finish();
		} else if (createDeferred) {
			super.onTitleChanged(title, color);
		} else {
			delegateTitleChanged(title, color);
		}
	}

	@Override
	public void onUserInteraction() {
		// The KeyManager session records the activity before the base class sees the interaction.
		KeyManager.noteUserActivity();
		delegateUserInteraction();
	}
}
