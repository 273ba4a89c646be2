/*
 * The whole sign-in runs inside this one activity. onCreate first passes a check and a key scope,
 * then applies any server URL the caller handed in, and finally shows LoginLayoutViewController.
 * The pages report back through SessionCallback and IntentCallback. onSessionReady sets RESULT_OK
 * and onCancel sets RESULT_CANCELED. A back press is handed to the view, whose first page turns it
 * into a cancel.
 */
package com.cymelia.XrxSecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.views.LoginLayoutViewController;
import com.cymelia.mobileprint.AccountInfo;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.IntentCallback;
import com.cymelia.mobileprint.ProxySettingsDialog;
import com.cymelia.mobileprint.SessionCallback;
import com.cymelia.mobileprint.SupportDialog;

/**
 * Sign-in screen: the login flipper (e-mail, then the company/credential forms). Extras "app_id",
 * "app_name", "xs_server_url" and "_login_intent_data" come from IntentLauncher. A session stores
 * the account in SecurityHelper and returns RESULT_OK with the account, its proxy and the intent
 * data to the caller; the menu opens the server/proxy settings and the support info.
 */
public class XSLoginActivity extends Activity implements SessionCallback, IntentCallback {

	/**
	 * Item ids local to this menu; onOptionsItemSelected compares against them, so they only need
	 * to differ from each other.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_SUPPORT = 2;

	private LoginLayoutViewController loginView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the check fails, super.onCreate gets null so no saved view state is restored, and
		// the activity finishes before any view exists.
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			finish();
			return;
		}
		try {
			// The finally block calls exitScope on every path, including when enterScope returns
			// false or the body throws.
			if (KeyManager.enterScope(this, true)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				// A URL passed in by the caller overwrites the stored setting before the pages are
				// built, so their SecurityHelper reads already see it. A null extra keeps the
				// stored URL. An empty one removes it, and getServerUrl then falls back to the
				// default null.
				String serverUrl = getIntent().getStringExtra("xs_server_url");
				if (serverUrl != null) {
					new SecurityHelper(this).setServerUrl(serverUrl);
				}
				// The activity is both the session callback here and the intent callback set on
				// the next line.
				loginView = new LoginLayoutViewController(this, this);
				loginView.setOnLaunchActivityListener(this);
				loginView.setAppName(getIntent().getStringExtra("app_name"));
				loginView.refreshAppName();
				setContentView(loginView);
			} else {
				finish();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	public void onSessionReady(AccountInfo accountInfo, DeviceInfo2 deviceInfo) {
		SecurityHelper security = new SecurityHelper(this);
		// A null storage flag counts as false.
		boolean permitted = Boolean.TRUE.equals(accountInfo.getStoragePermitted());
		security.setVerified(permitted);
		// When storage is not permitted, null makes SecurityHelper remove the user id and token
		// keys, but the account URL is still stored below.
		security.setUserId(permitted ? accountInfo.getReturnToken() : null);
		security.setAuthToken(permitted ? accountInfo.getReturnToken() : null);
		security.setAccountInfo(accountInfo);

		Intent data = new Intent();
		data.putExtra("account_info", accountInfo);
		data.putExtra("proxy_settings", deviceInfo);
		// The caller's opaque intent data is echoed back unchanged with the result.
		data.putExtra("_login_intent_data", getIntent().getStringExtra("_login_intent_data"));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/** Mail, browser and dialer intents of the pages and the support dialog. */
	@Override
	public void onIntentResult(Intent intent) {
		LockSmithWrapper.startActivityCompat(this, intent);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish directly; the view pops its current page or, on the first page,
		// cancels the login.
		loginView.goBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Titles are resolved by resource name at runtime through AppStorage rather than through
		// generated R ids.
		menu.add(0, MENU_SETTINGS, 0, AppStorage.getResourceId(getResources(), "SDE_SETTINGS", "string", AppStorage.getPackageName(this)));
		menu.add(0, MENU_SUPPORT, 0, AppStorage.getResourceId(getResources(), "SDE_ANDROID_APPLICATION_SUPPORT", "string", AppStorage.getPackageName(this)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			new ProxySettingsDialog(this, android.R.style.Theme_DeviceDefault_Dialog).show();
			return true;
		} else if (item.getItemId() == MENU_SUPPORT) {
			SupportDialog dialog = new SupportDialog(this, android.R.style.Theme_DeviceDefault_Dialog, null);
			dialog.setActionHandler(this);
			dialog.setAppName(getIntent().getStringExtra("app_name"));
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
