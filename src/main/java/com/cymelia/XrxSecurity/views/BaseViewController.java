/*
 * Base class for each page of the login ViewFlipper. It holds the SecurityHelper, the flipper, the
 * session listener and the intent listener that subclasses use to build content and act. Pages are
 * navigated only through showNext and dismiss, which treat the flipper's children as a stack whose
 * last child is the current page. Error and message dialogs share one OK button looked up by
 * resource name.
 */
package com.cymelia.XrxSecurity.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.IntentCallback;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.SessionCallback;

/**
 * One page of the login flipper. Pages are pushed with showNext and popped with dismiss; compact
 * mode hides the connector image.
 */
public abstract class BaseViewController extends RelativeLayout {
	/**
	 * Each page builds its own SecurityHelper, but all of them read the same shared preferences.
	 */
	protected SecurityHelper appConfig;
	protected ViewFlipper flipper;
	protected SessionCallback loginListener;
	protected IntentCallback launchListener;
	protected ImageView connectorImage;

	public BaseViewController(Context context, ViewFlipper flipper, SessionCallback listener) {
		super(context);
		this.appConfig = new SecurityHelper(context);
		this.flipper = flipper;
		this.loginListener = listener;
	}

	protected void showMessage(int resId) {
		new AlertDialog.Builder(getContext())
				.setMessage(resId)
				.setPositiveButton(AppStorage.getResourceId(getContext().getResources(), "SDE_OK", "string", AppStorage.getPackageName(getContext())), null)
				.show();
	}

	/**
	 * The server's own text when it sent one, else the unexpected-error message.
	 */
	protected void showError(ServiceError error) {
		// A null error, or a null or empty detail, falls through to the generic message.
		if (error != null && error.getDetail() != null && error.getDetail().length() > 0) {
			new AlertDialog.Builder(getContext())
					.setMessage(error.getDetail())
					.setPositiveButton(AppStorage.getResourceId(getContext().getResources(), "SDE_OK", "string", AppStorage.getPackageName(getContext())), null)
					.show();
		} else {
			showMessage(AppStorage.getResourceId(getContext().getResources(), "SDE_UNEXPECTED_SERVER_ERROR", "string", AppStorage.getPackageName(getContext())));
		}
	}

	protected void showNext(BaseViewController next) {
		// The pushed page inherits the intent listener, so mail, browser and dialer actions keep
		// working deeper in the flow.
		next.launchListener = launchListener;
		// Adding at the end and then showing the next child only lands on the new page when this
		// page is currently the last child.
		flipper.addView(next);
		flipper.showNext();
	}

	public void setCompactMode(boolean compact) {
		// connectorImage stays null unless a subclass sets it; compact mode is then a no-op.
		if (connectorImage != null) {
			connectorImage.setVisibility(compact ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Pops this page; the first page cancels the login.
	 */
	public void dismiss() {
		// The flipper moves back before this page is removed, so the displayed child is never the
		// one being taken out. With a single child and no listener, nothing happens.
		if (flipper.getChildCount() > 1) {
			flipper.showPrevious();
			flipper.removeView(this);
		} else if (loginListener != null) {
			loginListener.onCancel();
		}
	}

	/**
	 * The base class only keeps the listener; appName is ignored here.
	 */
	public void refresh(String appName, IntentCallback listener) {
		launchListener = listener;
	}
}
