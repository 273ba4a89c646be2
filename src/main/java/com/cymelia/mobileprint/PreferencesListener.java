/*
 * Result callback that receives the user's preference flags.
 */
package com.cymelia.mobileprint;

public interface PreferencesListener extends ResultCallback {
	void onPreferencesReceived(FlagSet preferences);
}
