/*
 * Container for operation attributes such as the passcode and the requesting user name, which name
 * this key as their group. It starts with no children.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class XpifOperationAttributes extends IppAttribute {
	public final String attributeName="xpif-operation-attributes";
			
	public XpifOperationAttributes() {
		valueType = AttributeKey.XpifOperation;
		groupType = AttributeKey.XPIF;
		name = attributeName;
		displayName = attributeName;
		
		children = new ArrayList<IppAttribute>();
	}
}
