/*
 * Describes job-originating-user-name, a name-syntax leaf in the XpifOperation group. Its
 * xml:space=preserve pair is written as a tag attribute so whitespace in the user name is kept.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class JobOriginatingUserNameAttribute extends IppAttribute
{
    public JobOriginatingUserNameAttribute()
    {
        valueType = AttributeKey.JobOriginatingUserName;
        groupType = AttributeKey.XpifOperation;
        name = "job-originating-user-name";
        displayName = "job-originating-user-name";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","name");
        attributes.add(attrib);
        NameValuePair attrib2 = new NameValuePair("xml:space","preserve");
        attributes.add(attrib2);
    }
}
