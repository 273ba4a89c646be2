/*
 * Builds one credential page from a UserProfile: a DynamicLayout form, a wait indicator, a login
 * button and an optional password-reset button inside a scroll view. A tap sends either a step
 * request or a token request to the profile's service URL, and the task reports back through the
 * listener methods here. request holds the running task's state and gates further taps. A step
 * reply that carries parameter groups pushes a new DetailViewController on the same flipper. A
 * token ends the flow by passing the account and the stored proxy settings to the session
 * listener.
 */
package com.cymelia.XrxSecurity.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.AccountInfo;
import com.cymelia.mobileprint.AuthListener;
import com.cymelia.mobileprint.GetAuthTokenTask;
import com.cymelia.mobileprint.IntCallback;
import com.cymelia.mobileprint.IntentCallback;
import com.cymelia.mobileprint.JsonHttpHelper;
import com.cymelia.mobileprint.KeyboardHelper;
import com.cymelia.mobileprint.LoginInfoListener;
import com.cymelia.mobileprint.PendingRequest;
import com.cymelia.mobileprint.ResetPasswordTask;
import com.cymelia.mobileprint.SendRequestTask;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.SessionCallback;
import com.cymelia.mobileprint.UserProfile;

/**
 * Second flipper screen: the company/credential fields the e-mail lookup returned, laid out by
 * DynamicLayout. Submitting posts them to the profile's service URL: a step profile answers with
 * the next form, the last one with the token that makes the session.
 */
public class DetailViewController extends BaseViewController implements
		LoginInfoListener, AuthListener, IntCallback, View.OnClickListener {

	private UserProfile profile;
	private DynamicLayout form;
	private PleaseWaitViewController waitView;
	private Button submitButton;
	private Button resetButton;
	/**
	 * Non-null while a task is running; onClick ignores every tap until a reply or failure clears
	 * it, so a request cannot be sent twice.
	 */
	private PendingRequest request;

	public DetailViewController(Context context, String email, ViewFlipper flipper, UserProfile profile,
			SessionCallback listener, IntentCallback launchListener) {
		super(context, flipper, listener);
		this.profile = profile;
		this.launchListener = launchListener;

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		form = new DynamicLayout(context, null);
		// Enter on the form's last field arrives in onProgress.
		form.setOnLastEnterPressedListener(this);
		form.populate(profile);
		content.addView(form);
		waitView = new PleaseWaitViewController(context);
		// INVISIBLE rather than GONE keeps the indicator's space, so the buttons do not shift when
		// a request starts.
		waitView.setVisibility(View.INVISIBLE);
		content.addView(waitView);
		submitButton = new Button(context);
		submitButton.setText(AppStorage.getResourceId(context.getResources(), "SDE_LOGIN", "string", AppStorage.getPackageName(context)));
		submitButton.setOnClickListener(this);
		content.addView(submitButton);
		// The reset button exists only when the profile offers a reset; otherwise resetButton
		// stays null and never matches a clicked view.
		if (profile.getPasswordReset() != null) {
			resetButton = new Button(context);
			resetButton.setText(profile.getPasswordReset().getLabel());
			resetButton.setOnClickListener(this);
			content.addView(resetButton);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		addView(scroll);
	}

	private void submit() {
		// The required form items are sent as one JSON array string.
		String body = JsonHttpHelper.toJsonArray(form.getRequiredItems()).toString();
		// A null step flag counts as false, so such profiles request a token.
		if (Boolean.TRUE.equals(profile.getStep())) {
			new SendRequestTask(appConfig.getClientInfo(), profile.getServiceUrl(), body, this).execute();
		} else {
			new GetAuthTokenTask(appConfig.getClientInfo(), profile.getServiceUrl(), body, this).execute();
		}
	}

	@Override
	public void onClick(View view) {
		if (request == null) {
			// The keyboard is hidden before either request starts.
			KeyboardHelper.hideKeyboard(getContext(), getWindowToken());
			if (view == submitButton) {
				submit();
			} else if (view == resetButton) {
				new ResetPasswordTask(appConfig.getClientInfo(), profile.getPasswordReset().getUrl(), this).execute();
			}
		}
	}

	/** Enter on the last field submits. */
	@Override
	public void onProgress(int position) {
		// The position is ignored; going through onClick applies the same in-flight guard as a
		// button tap.
		onClick(submitButton);
	}

	@Override
	public void onTaskStateChanged(PendingRequest state) {
		// The stored state blocks further taps and later tells onLoginInfoReceived which kind of
		// request answered.
		request = state;
		waitView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskFailed(PendingRequest state, ServiceError error) {
		// Clearing the state lets the user retry after the error dialog.
		request = null;
		waitView.setVisibility(View.INVISIBLE);
		showError(error);
	}

	@Override
	public void onLoginInfoReceived(UserProfile next) {
		// The finished request's state is captured before it is cleared, because the branch below
		// depends on it.
		PendingRequest done = request;
		request = null;
		waitView.setVisibility(View.INVISIBLE);
		if (next == null) {
			showMessage(AppStorage.getResourceId(getContext().getResources(), "SDE_UNEXPECTED_SERVER_ERROR", "string", AppStorage.getPackageName(getContext())));
		} else if (done == PendingRequest.SendRequestTask && next.getParamGroups() != null) {
			BaseViewController nextLayout = new DetailViewController(
					getContext(), next.getEmailAddress(), flipper, next, loginListener, launchListener);
			showNext(nextLayout);
		} else if (next.getAlert() != null) {
			new android.app.AlertDialog.Builder(getContext()).setMessage(next.getAlert())
					.setPositiveButton(AppStorage.getResourceId(getContext().getResources(), "SDE_OK", "string", AppStorage.getPackageName(getContext())), null)
					.show();
		}
	}

	@Override
	public void onTokenReceived(AccountInfo accountInfo) {
		request = null;
		waitView.setVisibility(View.INVISIBLE);
		if (loginListener != null) {
			// Proxy settings are read from SecurityHelper at this moment rather than taken from
			// the reply.
			loginListener.onSessionReady(accountInfo, appConfig.getProxySettings());
		}
	}
}
