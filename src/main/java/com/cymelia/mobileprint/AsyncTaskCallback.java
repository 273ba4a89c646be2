package com.cymelia.mobileprint;

/**
 * Start and failure of an e-mail task. A null message means a generic error.
 */
public interface AsyncTaskCallback {
	void onAsyncTaskStart();

	void onCallFailed(String message);
}
