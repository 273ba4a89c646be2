/*
 * Optional keyword attribute for print quality level in the client-default group. AttributeFactory
 * builds it for the PrintQualityMode key and stores the given value unchanged.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class PrintQualityAttribute extends IppAttribute {
	public PrintQualityAttribute() {
		valueType = AttributeKey.PrintQualityMode;
		groupType = AttributeKey.ClientDefault;
		optional = true;
		name = "print-quality-level";
		displayName = "print-quality-level";
		
		//Setup the Attributes ArrayList
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","keyword");
		attributes.add(entry);
	}
}
