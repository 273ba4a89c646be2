/*
 * Optional keyword attribute for media color, grouped under the media collection key. Its value
 * arrives through setValue from AttributeFactory.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class MediaColorAttribute extends IppAttribute {
	public MediaColorAttribute() {
		valueType = AttributeKey.MediaColor;
		groupType = AttributeKey.MediaCol;
		optional = true;
		name = "media-color";
		displayName = "media-color";
		
		//Attributes Array
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","keyword");
		attributes.add(entry);
	}
}
