/*
 * Name-syntax attribute that AttributeFactory builds for the UserId key, in the operation group.
 * It also carries an xml:space pair set to preserve, which in XML asks that whitespace in the user
 * name be kept as given.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class RequestingUserNameAttribute extends IppAttribute {
	
	public RequestingUserNameAttribute() {
		valueType = AttributeKey.UserId;
		groupType = AttributeKey.XpifOperation;
		name = "requesting-user-name";
		displayName = "requesting-user-name";
		
		//Setup the Attributes ArrayList
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","name");
		attributes.add(entry);
		NameValuePair entryTwo = new NameValuePair("xml:space", "preserve");
		attributes.add(entryTwo);
	}

}
