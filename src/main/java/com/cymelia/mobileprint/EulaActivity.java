/*
 * Shows the terms as a dialog over the activity and turns the answer into the activity result.
 * Inside the lock wrapper's key scope, onCreate builds the dialog from the intent extras. Button
 * presses reach onClick, a cancel reaches the cancel listener, and onDestroy dismisses a dialog
 * that is still open.
 */
package com.cymelia.mobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;

/**
 * Terms of use. Extras: "_alert_title_string" and "_agree_button_text" (string resource ids),
 * NEGATIVE_BUTTON (a decline button too), "_user_has_to_agree" (agreeing returns RESULT_OK,
 * declining or leaving RESULT_CANCELED) and "SHOW_HOME_AS_UP" (read by BasicActivity).
 */
public class EulaActivity extends BasicActivity implements DialogInterface.OnClickListener {

	public static final String NEGATIVE_BUTTON = "_negative_button";

	/**
	 * Kept so that onDestroy can dismiss it and the dialog window does not outlive the activity.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			finish();
			return;
		}
		try {
			if (KeyManager.enterScope(this, true)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				showTerms();
			} else {
				finish();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	private void showTerms() {
		// Defaults are the terms title and an OK button. With "_user_has_to_agree" set, back and
		// outside taps cannot cancel the dialog, so only a button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getIntent().getIntExtra("_alert_title_string", R.string.SDE_XEROX_TERMS_USE))
				.setCancelable(!getIntent().getBooleanExtra("_user_has_to_agree", false))
				.setPositiveButton(getIntent().getIntExtra("_agree_button_text", R.string.SDE_OK), this);
		if (getIntent().getBooleanExtra(NEGATIVE_BUTTON, false)) {
			builder.setNegativeButton(R.string.label_cancel, this);
		}
		// A cancel finishes without calling setResult, so the caller gets RESULT_CANCELED.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
		dialog = builder.show();
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// Only the positive button gives RESULT_OK; the optional negative button gives
		// RESULT_CANCELED.
		setResult(which == DialogInterface.BUTTON_POSITIVE ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
