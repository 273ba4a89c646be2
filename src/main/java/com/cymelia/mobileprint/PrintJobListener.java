/*
 * Reports the start, the failure, or the location of a print submission.
 */
package com.cymelia.mobileprint;

public interface PrintJobListener {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onPrintJobSubmitted(String location);
}
