/*
 * Names the account and support requests that can be pending.
 */
package com.cymelia.mobileprint;

public enum PendingRequest {
	GetAuthTokenTask, GetSupportInfo, LookupEmailTask, ResetPassword, SendRequestTask
}
