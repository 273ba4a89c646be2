package com.cymelia.mobileprint;

import cache.CacheDbHelper;
import cache.Cacheable;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.email.EmailAccount;

public class EncryptedAccountCache extends Cacheable {
	protected final static String TAG = FPReflect.getSimpleName(EncryptedAccountCache.class);
	private String secretKey = "pass";
	
	public EncryptedAccountCache (String secretKey) {
		super();
		this.secretKey = secretKey;
	}
	
	
	/**
	 * The modified clone is stored, but the unchanged argument is returned to the caller.
	 */
	protected EmailAccount saveAccount (EmailAccount account) {
		CacheDbHelper.storeEmailAccount(getDbHelper(), this.encodePassword(account));
		return account;
	}
	
	
	/**
	 * Works on a clone so the caller's account keeps its password. If encryption fails, the error
	 * is logged and the clone is stored without a password.
	 */
	private EmailAccount encodePassword (EmailAccount account) {
		
		EmailAccount modifiedAccount = account.clone();
		try {
			modifiedAccount
					.setPassword(new String(AesCrypto.encrypt(
							modifiedAccount.getPassword(), secretKey),"UTF-8"));
		} catch (Exception e) {
			Logger.printStackTrace(e);
			modifiedAccount.setPassword(null);
		}
		return modifiedAccount;
	}
}
