/*
 * Describes the optional sides attribute, a keyword-syntax leaf grouped under ClientDefault, so it
 * nests inside client-default-attributes-col rather than directly under JobTemplate.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class DuplexAttribute extends IppAttribute
{
    public DuplexAttribute()
    {
        valueType = AttributeKey.Duplex;
        groupType = AttributeKey.ClientDefault;
        optional = true;
        name = "sides";
        displayName = "sides";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","keyword");
        attributes.add(attrib);
    }
}
