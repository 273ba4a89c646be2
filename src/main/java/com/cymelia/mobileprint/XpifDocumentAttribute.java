/*
 * Top-level document attribute with no group. It carries version, cpss-version and an empty
 * xml:lang pair, and its children list is where the operation and job template containers, which
 * name this key as their group, belong.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class XpifDocumentAttribute extends IppAttribute {
	public XpifDocumentAttribute() {
		valueType = AttributeKey.XPIF;
		groupType = null; //Groups are top level.
		name = "xpif";
		displayName = "xpif";
		
		//Setup the Attributes ArrayList
		attributes = new ArrayList<NameValuePair>();
		NameValuePair entry = new NameValuePair("version","1.0");
		attributes.add(entry);
		NameValuePair cpss = new NameValuePair("cpss-version","2.07");
		attributes.add(cpss);
		NameValuePair lang = new NameValuePair("xml:lang","");
		attributes.add(lang);
			
		children = new ArrayList<IppAttribute>();
	}
}
