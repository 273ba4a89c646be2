/*
 * Runs one XcptSerializer over the writer, logs any error, and returns the same writer in every
 * case.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import java.io.Writer;
import java.util.List;

/**
 * Writes XCPT job attributes to a writer.
 */
public class XcptGenerator
{
    Writer writer = null;

    public XcptGenerator(Writer writer)
    {
        this.writer = writer;
    }

    public Writer generate(List<XcptAttribute> attributes)
    {
        try
        {
            // Each call makes a new serializer, which writes the leading escape character to the
            // writer before the document.
            XcptSerializer xcptSerializer = new XcptSerializer(writer);
            xcptSerializer.writeDocument(attributes);
        }
        catch(Exception e)
        {
            Logger.e("XCPTManager", "Error caught while generating XCPT");
        }

        return writer;
    }
}
