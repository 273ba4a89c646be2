/*
 * Keyword attribute for sheet collation, grouped under the job template key. Unlike the media
 * attributes, it is not marked optional.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class SheetCollateAttribute extends IppAttribute {
	public SheetCollateAttribute() {
		valueType = AttributeKey.SheetCollate;
		groupType = AttributeKey.JobTemplate;
		name = "sheet-collate";
		displayName = "sheet-collate";
		
		//Attributes Array
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","keyword");
		attributes.add(entry);
	}
}
