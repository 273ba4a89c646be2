/*
 * Hosts the login flow in a ViewFlipper found by name in the inflated layout, starting with an
 * EmailViewController as its only child. The controllers stack later screens onto the flipper
 * themselves. This class relays back navigation, busy state, the app name and intent results to
 * whichever screen is current.
 */
package com.cymelia.XrxSecurity.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.IntentCallback;
import com.cymelia.mobileprint.SessionCallback;

public class LoginLayoutViewController extends RelativeLayout implements IntentCallback {
	private ViewFlipper flipper;
	private SessionCallback loginListener;
	private IntentCallback launchListener;
	private String appName;
	
	/**
	 * Used for XML inflation; loginListener is still null when setupFlipper builds the email
	 * screen.
	 */
	public LoginLayoutViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(AppStorage.getResourceId(context.getResources(), "xs_login_layout", "layout", AppStorage.getPackageName(context)), this, true);
		setupFlipper();
	}
	
	public LoginLayoutViewController(Context context, SessionCallback loginListener) {
		super(context);		
		this.loginListener = loginListener;

		LayoutInflater.from(context).inflate(AppStorage.getResourceId(context.getResources(),"xs_login_layout", "layout", AppStorage.getPackageName(context)), this, true);
		setupFlipper();
	}
		
	private void setupFlipper() {
		flipper = (ViewFlipper) findViewById(AppStorage.getResourceId(getContext().getResources(), "XSLoginFlipper","id", AppStorage.getPackageName(getContext())));
		// The email screen receives the listener held at this moment; a later
		// setOnLoginCompleteListener changes only this class's field.
		BaseViewController emailView = new EmailViewController(getContext(), flipper, loginListener);

		flipper.addView(emailView);
	}

	public void setOnLoginCompleteListener(SessionCallback listener) {
		loginListener = listener;
	}
	
	public void setOnLaunchActivityListener(IntentCallback listener) {
		launchListener = listener;
	}
	
	public void goBack() {
		// The current view is cast directly, so each flipper child is expected to be a
		// BaseViewController.
		BaseViewController currentView = (BaseViewController) flipper.getCurrentView();
		if (flipper.getChildCount() > 1) {
			// The screen beneath the top one (index count - 2, for example 0 when two screens are
			// stacked) goes compact unless the top screen's connector image is present and shown.
			BaseViewController nextView = (BaseViewController) flipper.getChildAt(flipper.getChildCount() - 2);
			nextView.setCompactMode(!(currentView.connectorImage != null && currentView.connectorImage.isShown()));
		}
		currentView.dismiss();
	}
		
	public int getFlipperScreenCount() {
		return flipper.getChildCount();
	}
	
	/**
	 * Busy state is expressed as compact mode on the current screen; other view types are ignored.
	 */
	public void setBusy(boolean isBusy) {
		View currentView = flipper.getCurrentView();
		
		if (currentView instanceof BaseViewController) {
			BaseViewController bvc = (BaseViewController) currentView;
			bvc.setCompactMode(isBusy);
		}
	}
	
	public void refreshAppName() {
		View currentView = flipper.getCurrentView();
		
		if (currentView instanceof BaseViewController) {
			BaseViewController bvc = (BaseViewController) currentView;
			// Passes the stored name, and this class as the intent callback.
			bvc.refresh(appName, this);
		}
	}
	
	public void setAppName(String appName){
		this.appName = appName;
		// Only an email screen gets the name at once; other screens pick it up through
		// refreshAppName.
		if(this.appName != null && flipper != null){
			View currentView =  flipper.getCurrentView();
			if(currentView instanceof EmailViewController){
				((EmailViewController) currentView).setAppName(appName);
			}
		}
	}
	
	@Override
	public void onIntentResult(Intent intent) {
		// Results are dropped when no launch listener is set.
		if (launchListener != null) {
			launchListener.onIntentResult(intent);
		}
	}

	public View getCurrentView(){
		return flipper.getCurrentView();
	}
}
