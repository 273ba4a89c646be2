/*
 * Describes finishings, a 1setOf-syntax node in the JobTemplate group. Its value type is Stapling,
 * so stapling value attributes become children in the empty list created here.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class FinishingsAttribute extends IppAttribute
{
    public final String attributeName = "finishings";

    public FinishingsAttribute()
    {
        valueType = AttributeKey.Stapling;
        groupType = AttributeKey.JobTemplate;
        name = attributeName;
        displayName = attributeName;
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","1setOf");
        attributes.add(attrib);
        children = new ArrayList<IppAttribute>();
    }
}
