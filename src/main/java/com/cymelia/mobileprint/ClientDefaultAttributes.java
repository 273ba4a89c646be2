/*
 * Builds the client-default-attributes-col collection node in the JobTemplate group. Its value
 * type is ClientDefault and it starts with an empty child list, so attributes grouped under
 * ClientDefault are nested beneath it.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;

public class ClientDefaultAttributes extends IppAttribute
{
    public final String attributeName = "client-default-attributes-col";

    public ClientDefaultAttributes()
    {
        valueType = AttributeKey.ClientDefault;
        groupType = AttributeKey.JobTemplate;
        name = attributeName;
        displayName = attributeName;
        attributes = new ArrayList<NameValuePair>();
        NameValuePair attrib = new NameValuePair("syntax","collection");
        attributes.add(attrib);
        children = new ArrayList<IppAttribute>();
    }
}
