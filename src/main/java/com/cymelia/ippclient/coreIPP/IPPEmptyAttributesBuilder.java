package com.cymelia.ippclient.coreIPP;

import java.io.OutputStream;

/**
 * This class is used to indicate that there are no attributes in the attributes-builder for the ipp request. 
 */

public class IPPEmptyAttributesBuilder extends IPPAttributesBuilderBase
{
    /**
     * Writes nothing, so the operation group keeps only the charset and language written by the
     * caller.
     */
    @Override
    public void WriteOperationAttributes(OutputStream ostream)
    {
    }
}
