/*
 * Describes the copies attribute, an integer-syntax leaf that the tree builder places under the
 * node whose value type is JobTemplate.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class CopiesAttribute extends IppAttribute
{
    public CopiesAttribute()
    {
        valueType = AttributeKey.Copies;
        groupType = AttributeKey.JobTemplate;
        name = "copies";
        displayName = "copies";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","integer");
        attributes.add(attrib);
    }
}
