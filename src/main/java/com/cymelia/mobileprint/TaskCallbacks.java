package com.cymelia.mobileprint;

/**
 * Cached jobs come first, then the fresh result through onCallback.
 */
public interface TaskCallbacks<T> extends ResultCallback, DataCallback<T> {
	void onCachedResult(T data);
}
