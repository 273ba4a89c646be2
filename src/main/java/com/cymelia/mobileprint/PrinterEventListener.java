/*
 * Favourite add and remove results, plus the shared start, finish and failure calls.
 */
package com.cymelia.mobileprint;

public interface PrinterEventListener extends ResultCallback {
	void onFavoriteAdded(String name);

	void onFavoriteRemoved(String name);
}
