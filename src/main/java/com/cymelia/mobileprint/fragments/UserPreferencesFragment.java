/*
 * Shows three print-option toggles, loads the user's saved flags through
 * PrinterManager.fetchPrinterQueue, and writes them back with submitPrintJob whenever the fragment
 * pauses. onActivityCreated starts the load. The callback hides the options layout while loading,
 * then shows it and copies the received FlagSet into the toggles, while the toggle listeners write
 * into that same field. preferencesLoaded gates saving, so the default set is never submitted
 * before a load has returned flags.
 */
package com.cymelia.mobileprint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.FlagSet;
import com.cymelia.mobileprint.PreferencesListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.PrinterManager;

import controls.PrintOptionToggleCell;

/**
 * Shows and saves the user's default print option preferences.
 */
public class UserPreferencesFragment extends BaseFragment {	
	
	/**
	 * Set in onDestroy; the load callbacks check it so they do not touch the activity after the
	 * fragment is destroyed.
	 */
	protected volatile boolean isDestroyed = false;
	/**
	 * Becomes true only when a non-null FlagSet arrives, and it enables saving in onPause.
	 */
	private volatile boolean preferencesLoaded = false;
	/**
	 * An empty default set that toggles write into until a load replaces it.
	 */
	private FlagSet preferences = new FlagSet();

	private PrintOptionToggleCell colorOption;
	private PrintOptionToggleCell twoSidedOption;
	private PrintOptionToggleCell stapledOption;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_preferences, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The load needs getActivity() to reach the application, and the callback needs the views
		// from onCreateView, so it starts here.
		loadPreferences();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		isDestroyed = true;
	}
	
	private void initViews(View view) {
		colorOption = (PrintOptionToggleCell)view.findViewById(R.id.options_color);
		colorOption.setOnCheckedChangeListener(colorListener);
		twoSidedOption = (PrintOptionToggleCell)view.findViewById(R.id.options_two_sided);
		twoSidedOption.setOnCheckedChangeListener(twoSidedListener);
		stapledOption = (PrintOptionToggleCell)view.findViewById(R.id.options_stapled);
		stapledOption.setOnCheckedChangeListener(stapledListener);
		
		// The rotation option is always hidden here
		findRotationLayout(view).setVisibility(View.GONE);
	}
	
	private View findRotationLayout(View root) {
		return root.findViewById(R.id.options_rotation_pref_layout);
	}
	
	
	private void loadPreferences() {
		PrinterManager loader = createPreferencesLoader();
		loader.fetchPrinterQueue(printerOptionsCallback);
	}
	 
	private PrinterManager createPreferencesLoader() {
		MobilePrintApplication application = AppServices.getApplication(getActivity());
		// A new PrinterManager over the application's REST service is built for each load and each
		// save.
		return new PrinterManager(application.getRestService());
	}
	
	private CompoundButton.OnCheckedChangeListener colorListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Each toggle maps to one FlagSet flag: color to enabled, two-sided to hidden, stapled
			// to multiple. onPreferencesReceived reads the same pairs, so change both together.
			preferences.setEnabled(isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener twoSidedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			preferences.setHidden(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener stapledListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			preferences.setMultiple(isChecked);
		}
	};
	
	private PreferencesListener printerOptionsCallback = new PreferencesListener() {
		
		@Override
		public void onTaskStart() {
			// Unlike the other callbacks this one has no isDestroyed check; it hides the options
			// until data arrives.
			findOptionsLayout().setVisibility(View.GONE);
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		public void onTaskFinish() {
			if (!isDestroyed) {
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		}
		
		@Override
		public void onCallFailed(CallFailure error) {
			if (!isDestroyed) {
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		}
		
		@Override
		public void onPreferencesReceived(FlagSet preferences) {
			if (!isDestroyed) {
				findOptionsLayout().setVisibility(View.VISIBLE);
				getActivity().setProgressBarIndeterminateVisibility(false);
				
				if (preferences != null) {
					// Replaces the default set. If the load returns null, the default set stays
					// and onPause submits nothing.
					UserPreferencesFragment.this.preferences = preferences;
					preferencesLoaded = true;

					colorOption.setIsChecked(preferences.isEnabled());
					twoSidedOption.setIsChecked(preferences.isHidden());
					stapledOption.setIsChecked(preferences.isMultiple());
				}
			}
		}					

		private View findOptionsLayout() {
			return UserPreferencesFragment.this.getView().findViewById(R.id.ctrl_printer_options_layout);
		}
		
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Submits the current flags on every pause, whether or not a toggle changed, once
		// loading has succeeded.
		if (preferencesLoaded) {
			PrinterManager printerQueue = createPreferencesLoader();
			// Sends the current FlagSet, including any toggle changes written by the listeners.
			printerQueue.submitPrintJob(preferences);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
