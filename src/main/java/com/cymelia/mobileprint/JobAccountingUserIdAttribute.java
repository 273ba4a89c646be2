/*
 * Describes job-accounting-user-id, a name-syntax leaf in the ClientDefault group, written with
 * xml:space=preserve. attributeName supplies both the element name and the display name.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobAccountingUserIdAttribute extends IppAttribute
{
    public final String attributeName = "job-accounting-user-id";

    public JobAccountingUserIdAttribute()
    {
        valueType = AttributeKey.JobAccountingUserId;
        groupType = AttributeKey.ClientDefault;
        name = attributeName;
        displayName = attributeName;
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","name");
        attributes.add(attrib);
        NameValuePair attrib2 = new NameValuePair("xml:space","preserve");
        attributes.add(attrib2);
    }
}
