/*
 * Callback for a task's start, its acknowledgement or its failure as a CallFailure.
 */
package com.cymelia.mobileprint;

public interface AcknowledgeListener {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onAcknowledged();
}
