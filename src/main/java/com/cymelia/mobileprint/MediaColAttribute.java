/*
 * Collection-syntax container attribute in the client-default group. Its children start empty, and
 * the media size, color and type attributes name this key as their group.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class MediaColAttribute extends IppAttribute {
	public final String attributeName = "media-col";
	
	public MediaColAttribute() {
		valueType = AttributeKey.MediaCol;
		groupType = AttributeKey.ClientDefault;
		name = attributeName;
		displayName = attributeName;
		
		//Attributes Array
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("syntax","collection");
		attributes.add(entry);
		
		children = new ArrayList<IppAttribute>();
	}
}
