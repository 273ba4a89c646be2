/*
 * Results of adding or removing a site favourite, plus the shared task callbacks.
 */
package com.cymelia.mobileprint;

public interface SiteTaskListener extends ResultCallback {
	void onSiteFavoriteAdded(String id);

	void onSiteFavoriteRemoved(String id);
}
