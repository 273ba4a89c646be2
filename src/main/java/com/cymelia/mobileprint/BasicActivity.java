package com.cymelia.mobileprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cache.CacheDbHelper;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.utils.AppState;

/**
 * Common base of the screens: the application object, the screen's own layout, please-wait and
 * alert dialogs, and the cache database helper. Key gating stays in each subclass.
 */
public class BasicActivity extends Activity {

	protected static String TAG = FPReflect.getSimpleName(BasicActivity.class);

	protected MobilePrintApplication _appState;

	// Alert area above the content; AlertOkListener and AlertDismissListener empty it when an alert closes
	ViewGroup alertContainer;

	private ProgressDialog pleaseWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first: subclasses read it from getChildLayout()
		_appState = (MobilePrintApplication) getApplication();
		super.onCreate(savedInstanceState);
		setContentView(getChildLayout());
		alertContainer = (ViewGroup) findViewById(R.id.alert_container);
		if (alertContainer == null) {
			// layouts of their own have no alert area
			alertContainer = new FrameLayout(this);
		}
		if (getIntent().getBooleanExtra("SHOW_HOME_AS_UP", false) && getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The screen's layout; the default one holds the frame R.id.content_frame for a fragment.
	 */
	protected int getChildLayout() {
		return R.layout.basic_content;
	}

	protected CacheDbHelper getDbHelper() {
		return AppState.getInstance().getCacheHelper();
	}

	protected void showPleaseWaitDialog() {
		if (pleaseWaitDialog == null || !pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog = ProgressDialog.show(this, null, getString(R.string.SDE_PLEASE_WAIT1), true);
		}
	}

	protected void hidePleaseWaitDialog() {
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}
		pleaseWaitDialog = null;
	}

	/**
	 * Shows an alert; closing it also clears the views put in the alert area.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.SDE_OK, new AlertOkListener(this))
				.create();
		dialog.setOnDismissListener(new AlertDismissListener(this));
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
