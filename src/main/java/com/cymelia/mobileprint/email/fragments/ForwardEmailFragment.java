package com.cymelia.mobileprint.email.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.fragments.BaseFragment;

/**
 * Body of the "FORWARD EMAIL" screen: how to send a document to the print service by e-mail.
 */
public class ForwardEmailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.how_to_email, container, false);
	}
}
