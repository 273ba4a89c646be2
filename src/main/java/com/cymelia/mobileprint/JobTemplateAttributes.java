/*
 * Container attribute under the top-level document group. Its children list starts empty, and it
 * has no syntax pairs.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobTemplateAttributes extends IppAttribute {
	public final String attributeName = "job-template-attributes";
	
	public JobTemplateAttributes() {
		valueType = AttributeKey.JobTemplate;
		groupType = AttributeKey.XPIF;
		name = attributeName;
		displayName = attributeName;

		children = new ArrayList<IppAttribute>();
	}
}
