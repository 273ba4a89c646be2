package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailAccount;

/**
 * Host of the account settings: told when an account was tested and stored, or deleted.
 */
public interface EmailAccountListener {
	void emailConnectionSuccessful(EmailAccount account);

	void emailAccountDeleted(boolean success);
}
