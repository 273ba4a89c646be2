/*
 * Help page that only inflates the how_to_login layout, with no other logic.
 */
package com.cymelia.mobileprint.fragments.splash;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.mobileprint.R;

public class LoginHelpFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.how_to_login, container, false);
	}

}
