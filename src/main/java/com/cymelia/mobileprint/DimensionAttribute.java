/*
 * Declares one axis of a media size as an integer IPP attribute, grouped under MediaSize and named
 * "x-dimension" or "y-dimension".
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class DimensionAttribute extends IppAttribute
{
    public enum DimensionAxis { X, Y }

    /**
     * Integer leaf under MediaSize, one for each axis.
     */
    public DimensionAttribute(DimensionAxis axis)
    {
        // Only X picks the X key and name; Y, and also a null axis, falls through to the Y values.
        valueType = axis == DimensionAxis.X ? AttributeKey.XDimension : AttributeKey.YDimension;
        groupType = AttributeKey.MediaSize;
        name = axis == DimensionAxis.X ? "x-dimension" : "y-dimension";
        displayName = name;
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","integer");
        attributes.add(attrib);
    }
}
