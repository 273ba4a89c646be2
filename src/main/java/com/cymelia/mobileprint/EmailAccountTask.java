/*
 * Wraps an email account in a Callable so an executor can run the inherited saveAccount on it,
 * with the file name handed to the superclass.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.email.EmailAccount;

import java.util.concurrent.Callable;

public class EmailAccountTask extends EncryptedAccountCache implements Callable {

	private EmailAccount account;
	@Override
	public Object call() throws Exception {
		return loadAccount();
	}

	public EmailAccountTask(EmailAccount emailAccount, String filename) {
		super(filename);
		account = emailAccount;
	}

	public EmailAccount loadAccount() throws Exception {
		return saveAccount(account);
	}

}
