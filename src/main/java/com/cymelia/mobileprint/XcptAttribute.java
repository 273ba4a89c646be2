/*
 * Pairs an attribute key with its string value as input for XCPT generation.
 */
package com.cymelia.mobileprint;

public class XcptAttribute
{
    public AttributeKey attributeType;
    public String value;
}
