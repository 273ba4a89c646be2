/*
 * Signals a successful call, plus the shared start, finish and failure callbacks.
 */
package com.cymelia.mobileprint;

public interface TaskListener3 extends ResultCallback {
	void onSuccess();
}
