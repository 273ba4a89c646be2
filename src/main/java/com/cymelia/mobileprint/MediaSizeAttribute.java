/*
 * Optional media size attribute grouped under the media collection key. Unlike the keyword
 * attributes beside it, it has collection syntax and an empty children list.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class MediaSizeAttribute extends IppAttribute {
	public final String attributeName = "media-size";
	
	public MediaSizeAttribute() {
		valueType = AttributeKey.MediaSize;
		groupType = AttributeKey.MediaCol;
		optional = true;
		name = attributeName;
		displayName = attributeName;
		
		//Attributes Array
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","collection");
		attributes.add(entry);
		
		children = new ArrayList<IppAttribute>();
	}
}
