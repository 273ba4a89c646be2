/*
 * Describes job-name, a name-syntax leaf in the XpifOperation group, with xml:space=preserve on
 * its tag so spacing in the document name is kept.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobNameAttribute extends IppAttribute
{
    public JobNameAttribute()
    {
        valueType = AttributeKey.DocumentName;
        groupType = AttributeKey.XpifOperation;
        name = "job-name";
        displayName = "job-name";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","name");
        attributes.add(attrib);
        NameValuePair attrib2 = new NameValuePair("xml:space","preserve");
        attributes.add(attrib2);
    }
}
