package com.cymelia.mobileprint;

/**
 * Cached printers come first, then the fresh result through onCallback.
 */
public interface TaskCallback<T> extends ResultCallback, DataCallback<T> {
	void onCachedPrintersRetrieved(T data);
}
