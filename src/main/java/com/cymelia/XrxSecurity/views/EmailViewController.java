/*
 * Runs the first screen of the login flow: it reads an email address, checks it, and looks it up
 * through a LookupEmailTask that calls back into this controller. Views and strings are resolved
 * by name through AppStorage. While a task runs, busy is set, the next button is hidden and the
 * wait view is shown; the task callbacks undo this. A received profile with parameter groups is
 * pushed as a DetailViewController through showNext. Enter in the email field and the next button
 * both end in submitEmail, and both are ignored while busy.
 */
package com.cymelia.XrxSecurity.views;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.JsonParser;
import com.cymelia.mobileprint.KeyboardHelper;
import com.cymelia.mobileprint.LookupEmailTask;
import com.cymelia.mobileprint.LoginInfoListener;
import com.cymelia.mobileprint.PendingRequest;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.SessionCallback;
import com.cymelia.mobileprint.UserProfile;

public class EmailViewController extends BaseViewController implements
		LoginInfoListener, View.OnKeyListener, View.OnClickListener {
	
	private EditText emailInput;
	private PleaseWaitViewController waitView;
	/**
	 * Set when a task reports a state change and cleared on failure or result; it blocks clicks
	 * and Enter in the meantime.
	 */
	private boolean busy;
	/**
	 * Holds the trimmed address from the last submit, so the detail screen gets the address that
	 * was looked up.
	 */
	private String email;
	private int nextButtonId;
	
	public EmailViewController(Context context, ViewFlipper flipper, SessionCallback listener) {
		super(context, flipper, listener);
		LayoutInflater.from(context).inflate(
				AppStorage.getResourceId(context.getResources(), "xs_email_view", "layout", AppStorage.getPackageName(context)), this,
				true);
		bindViews();
	}

	public void setAppName(String appName) {
		if (appName != null) {
			TextView appNameView = (TextView) findViewById(AppStorage.getResourceId(getContext().getResources(), "XSTitle", "id",AppStorage.getPackageName(getContext())));
			if (appNameView != null) {
				appNameView.setText(appName);
			}
		}
	}
	
	private void bindViews() {
		emailInput = (EditText) findViewById(com.valmelix.transformer.wrapper.AppStorage.getResourceId(getContext().getResources(),
				"XSEmailTextView", "id", com.valmelix.transformer.wrapper.AppStorage.getPackageName(getContext())));
		emailInput.setOnKeyListener(this);
		
		((Activity) getContext()).getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		waitView = (PleaseWaitViewController) findViewById(com.valmelix.transformer.wrapper.AppStorage.getResourceId(getContext().getResources(),
				"XSPleaseWaitLayout", "id", com.valmelix.transformer.wrapper.AppStorage.getPackageName(getContext())));
		nextButtonId = AppStorage.getResourceId(getContext().getResources(), "XSNextButton", "id", AppStorage.getPackageName(getContext()));
		Button nextButton = ((Button) findViewById(nextButtonId));
		nextButton.setOnClickListener(this);
		
		// connectorImage is inherited; whether it is shown later decides the compact mode of the
		// next screen.
		connectorImage = (ImageView) findViewById(AppStorage.getResourceId(getContext().getResources(), "XSXeroxConnector", "id", AppStorage.getPackageName(getContext())));
	}

	private void submitEmail() {
		// Spaces around the address are trimmed before validation and before reuse.
		email = emailInput.getText().toString().trim();
		if(JsonParser.isValidEmail(email)){
			SecurityHelper securityHelper = new SecurityHelper(getContext());
			// The company-code prompt setting is passed on to the task as its reload flag.
			boolean reload = securityHelper.isPromptCompanyCode();
			
			new LookupEmailTask(appConfig.getClientInfo(), email, reload, this).execute();
			// The address is saved right after the task is started, whatever the lookup later
			// returns.
			securityHelper.saveEmail(email);
		} else { // ask user to input again
			showMessage(AppStorage.getResourceId(getContext().getResources(), "SDE_PLEASE_ENTER_EMAIL2", "string", AppStorage.getPackageName(getContext())));
		}
	}
	
	/**
	 * Hiding uses GONE, so the button frees its space; a missing button is ignored.
	 */
	private void setNextButtonVisible(boolean isVisible) {
		Button nextButton = (Button) findViewById(nextButtonId);
		if (nextButton != null && isVisible) {
			nextButton.setVisibility(View.VISIBLE);
		}
		else if (nextButton!=null) {
			nextButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (!busy) {
			int viewId = view.getId();
			// The keyboard is hidden on any click while idle, before the view id is checked.
			KeyboardHelper.hideKeyboard(getContext(), getWindowToken());

			if (viewId == nextButtonId) {
				submitEmail();
			}
		}
	}

	@Override
	public void onTaskStateChanged(PendingRequest request) {
		// Any state change is treated as the request starting.
		setNextButtonVisible(false);
		waitView.setVisibility(View.VISIBLE);
		busy = true;
	}

	@Override
	public void onTaskFailed(PendingRequest request, ServiceError error) {
		// The wait view becomes INVISIBLE here and keeps its space, unlike the next button, which
		// is set to GONE.
		waitView.setVisibility(View.INVISIBLE);
		setNextButtonVisible(true);
		showError(error);
		busy = false;
	}

	@Override
	public void onLoginInfoReceived(UserProfile profile) {
		waitView.setVisibility(View.INVISIBLE);
		setNextButtonVisible(true);

		// A null profile, or one without groups, shows the unexpected-server-error message instead
		// of advancing.
		if (profile != null && profile.getParamGroups() != null){
			BaseViewController nextLayout = new DetailViewController(
					getContext(), email, flipper, profile, loginListener, launchListener);
			// The detail screen goes compact when the connector image is not on screen.
			nextLayout.setCompactMode(!connectorImage.isShown());
			showNext(nextLayout);
		} else {
			showMessage(AppStorage.getResourceId(getContext().getResources(), "SDE_UNEXPECTED_SERVER_ERROR", "string", AppStorage.getPackageName(getContext())));
		}

		busy = false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean consumed = false;

		// While busy nothing is consumed, so the key event goes on to the field's default
		// handling.
		if (!busy) {
			// Only an Enter release submits; the Enter press and all other keys return false.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				KeyboardHelper.hideKeyboard(getContext(), getWindowToken());
				submitEmail();
				consumed = true;
			} else {
				consumed = false;
			}
		}

		return consumed;
	}
}
