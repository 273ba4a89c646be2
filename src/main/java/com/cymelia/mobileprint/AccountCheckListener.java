package com.cymelia.mobileprint;

/**
 * Result of a connection test or of deleting an e-mail account.
 */
public interface AccountCheckListener extends AsyncTaskCallback {
	void onConnectionTested(boolean success);

	void onAccountDeleted(boolean success);
}
