/*
 * Describes job-accounting-id, a name-syntax leaf grouped under ClientDefault so it nests in
 * client-default-attributes-col. It carries xml:space=preserve on its tag to keep whitespace in
 * the value.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobAccountingIdAttribute extends IppAttribute
{
    public JobAccountingIdAttribute()
    {
        valueType = AttributeKey.JObAccountingId;      
        groupType = AttributeKey.ClientDefault;
        name = "job-accounting-id";
        displayName = "job-accounting-id";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","name");
        attributes.add(attrib);
        NameValuePair attrib2 = new NameValuePair("xml:space","preserve");
        attributes.add(attrib2);
    }
}
