/*
 * Keyword-syntax attribute in the operation group that names the passcode encryption.
 * JobPasswordAttribute creates one through AttributeFactory and sets its value to a fixed keyword.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobPasswordEncryptionAttribute extends IppAttribute {
	public JobPasswordEncryptionAttribute() {
		valueType = AttributeKey.SecurePrintPasscodeEncryption;
		groupType = AttributeKey.XpifOperation;
		name = "job-password-encryption";
		displayName = "job-password-encryption";
		
		//Setup the Attributes ArrayList
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","keyword");
		attributes.add(entry);
	}
}
