/*
 * Describes the enum-syntax value element; its Stapling group places it under the finishings node,
 * whose value type is Stapling.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class StaplingValueAttribute extends IppAttribute
{
    public StaplingValueAttribute()
    {
        valueType = AttributeKey.StaplingVal;
        groupType = AttributeKey.Stapling;
        name = "value";
        displayName = "value";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","enum");
        attributes.add(attrib);
    }
}
