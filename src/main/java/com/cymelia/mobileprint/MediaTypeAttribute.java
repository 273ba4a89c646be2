/*
 * Optional keyword attribute for media type, grouped under the media collection key. Its value is
 * set later through setValue.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class MediaTypeAttribute extends IppAttribute {
	public MediaTypeAttribute() {
		valueType = AttributeKey.MediaType;
		groupType = AttributeKey.MediaCol;
		optional = true;
		name = "media-type";
		displayName = "media-type";
		
		//Attributes Array
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","keyword");
		attributes.add(entry);
	}
}
