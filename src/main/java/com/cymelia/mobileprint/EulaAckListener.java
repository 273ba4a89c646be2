/*
 * Callbacks of a terms acknowledgement: its start, a failure, and success.
 */
package com.cymelia.mobileprint;

public interface EulaAckListener {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onAcknowledged();
}
