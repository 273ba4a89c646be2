/*
 * Help page that inflates the local printing steps and turns part of one text view into a link.
 * Tapping the link opens a web page through an ACTION_VIEW intent.
 */
package com.cymelia.mobileprint.fragments.splash;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.utils.ActivityUtils;

public class LocalPrintingHelpFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.how_steps_for_local_printing, container, false);
		TextView link = (TextView) v.findViewById(R.id.steps_localPrinting_linkTxtV);
		ClickableSpan listener = new ClickableSpan() {
            @Override
            public void onClick(View v) {
            	FPIntent.startActivity(LocalPrintingHelpFragment.this, new FPIntent(Intent.ACTION_VIEW, Uri.parse("http://www.printvendor.example/Mobile")));
            }
        };
        // Attaches the click listener to the link text view, built from the compatible-printers
        // text and the "here" string.
        ActivityUtils.addClickableLink(link, getString(R.string.SDE_DIRECT_COMPATIBLE_PRINTERS), getString(R.string.SDE_HERE), listener);
        return v;
	}
}
