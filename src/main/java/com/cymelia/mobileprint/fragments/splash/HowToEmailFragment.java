/*
 * Help page that only inflates the how_to_email layout, with no behaviour of its own.
 */
package com.cymelia.mobileprint.fragments.splash;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.mobileprint.R;

public class HowToEmailFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate (R.layout.how_to_email, container, false);
    }
}
