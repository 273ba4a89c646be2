/*
 * Describes the color-effects-type attribute, a keyword-syntax leaf that the tree builder places
 * under the JobTemplate node; it creates no child list.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class ColorEffectsAttribute extends IppAttribute
{
    public ColorEffectsAttribute()
    {
        valueType = AttributeKey.ColorEffectsType;
        groupType = AttributeKey.JobTemplate;
        name = "color-effects-type";
        displayName = "color-effects-type";
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","keyword");
        attributes.add(attrib);
    }
}
