/*
 * Describes job-id-from-client, a name-syntax leaf in the XpifOperation group. Its
 * xml:space=preserve pair is written as a tag attribute so whitespace in the value is kept.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class EmbedJobIdAttribute extends IppAttribute
{
    public EmbedJobIdAttribute()
    {
        valueType = AttributeKey.EmbedJobId;
        groupType = AttributeKey.XpifOperation;
        name = "job-id-from-client";
        displayName = "job-id-from-client";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","name");
        attributes.add(attrib);
        NameValuePair attrib2 = new NameValuePair("xml:space","preserve");
        attributes.add(attrib2);
    }
}
