/*
 * Loads every stored email account from the cache database and returns them with passwords
 * decrypted, as a Callable that can be submitted to an executor. call() walks the list from
 * getAccounts() through decode(), which changes each account in place and returns it.
 */
package com.cymelia.mobileprint;

import cache.CacheDbHelper;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.email.EmailAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EmailAccountsLoader implements Callable<ArrayList<EmailAccount>> {
	static private final String TAG = FPReflect.getSimpleName(EmailAccountsLoader.class);
	private CacheDbHelper dbHelper = null;
	/**
	 * The only constructor overwrites this initial value with the caller's key.
	 */
	private String _pass = "pass";
	

	public EmailAccountsLoader(CacheDbHelper dbHelper, String pass) {
		this.dbHelper = dbHelper;
		_pass = pass;
	}

	@Override
	public ArrayList<EmailAccount> call() throws Exception {
		ArrayList<EmailAccount> myList = new ArrayList<EmailAccount>();
		
		try {
			for (Object object : getAccounts()) {
				EmailAccount em = (EmailAccount) object;
				EmailAccount e = decode(em);
				myList.add(e);
			}
		} catch (SQLException e) {
			Logger.e(TAG, "call - ", e);
		}
		
		return myList;
	}

	protected List<EmailAccount> getAccounts() throws SQLException {
		return dbHelper.getEmailAccountDao().queryForAll();
	}

	private EmailAccount decode(EmailAccount account) {
		try {
			account.setPassword(AesCrypto.decrypt(account.getPassword().getBytes("UTF-8"), _pass));
		} catch (Exception e) {
			Logger.e(TAG, "decode - ", e);
		}
		return account;
	}

}
