/*
 * Describes document-reading-orientation, a keyword-syntax leaf in the JobTemplate group, so the
 * tree builder nests it under the JobTemplate node.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class PageOrientationAttribute extends IppAttribute
{
    public PageOrientationAttribute()
    {
        valueType = AttributeKey.PageOrientation;
        groupType = AttributeKey.JobTemplate;
        name = "document-reading-orientation";
        displayName = "document-reading-orientation";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","keyword");
        attributes.add(attrib);
    }
}
