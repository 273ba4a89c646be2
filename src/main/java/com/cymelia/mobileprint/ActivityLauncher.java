package com.cymelia.mobileprint;

import android.content.Intent;

/**
 * Starts a screen for a view that is not an Activity, so that the result comes back to the
 * screen hosting it.
 */
public interface ActivityLauncher {
	void launchActivity(Intent intent);
}
