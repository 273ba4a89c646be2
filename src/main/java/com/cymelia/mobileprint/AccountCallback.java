package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailAccount;

import java.util.List;

/**
 * Receives the stored default e-mail accounts; onCallFailed("no_default_account") when there is
 * none.
 */
public interface AccountCallback extends AsyncTaskCallback {
	void emailAccountsRetrieved(List<EmailAccount> emailAccounts);
}
