package com.cymelia.mobileprint;

/**
 * Start, end and failure of a call a manager makes for a screen.
 */
public interface ResultCallback {
	void onTaskStart();

	void onTaskFinish();

	void onCallFailed(CallFailure failure);
}
