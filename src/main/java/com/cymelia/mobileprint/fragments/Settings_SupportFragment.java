/*
 * Support settings page showing the app version and a contact link. onCreateView fills both; the
 * contact URL chosen there is kept in contactUrl and opened with an ACTION_VIEW intent when the
 * cell is tapped, so onClick depends on setupContactCell having run first.
 */
package com.cymelia.mobileprint.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.utils.AppState;

import controls.SettingsCell;

public class Settings_SupportFragment extends BaseFragment implements View.OnClickListener {

	private String contactUrl;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.support_fragment, container, false);

		showVersion(v);
		setupContactCell(v);

		return v;
	}

	private void setupContactCell(View view) {
		SettingsCell contactView = (SettingsCell) view.findViewById(R.id.contactUsText);
		// Cloud users get the contact address stored in preferences; everyone else gets the
		// default from resources.
		if (AppState.getInstance().getUser().isCloudUser()){
			contactUrl = AppPreferences.getContactUs(getApp());
		} else {
			contactUrl = getString(R.string.contact_url_default);
		}
		// The anchor's href is empty and the URL is only its visible text; the tap is handled by
		// onClick, not by the link itself.
		String link = String.format("<a href=\"\">%1$s</a> ", contactUrl);
		contactView.setContent(Html.fromHtml(link));
		contactView.setOnClickListener(this);

	}

	private void showVersion(View v) {
		TextView versionText = (TextView) v.findViewById(R.id.support_versionText);
		// If the package lookup throws, the message is printed to standard error and the version
		// text is left as the layout set it.
		try {
			PackageInfo pInfo = AppStorage.getPackageInfo(getActivity().getPackageManager(), AppStorage.getPackageName(getActivity()), 0);
			versionText.setText(getString(R.string.SDE_VERSION1) + " " + pInfo.versionName);
		} catch (Exception e) {
			Logger.println(System.err, "Caught exception getting the PackageInfo: " + e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.contactUsText:
				FPIntent i = new FPIntent(Intent.ACTION_VIEW, Uri.parse(contactUrl));
				FPIntent.startActivity(this, i);
			break;
		}
	}
}
