/*
 * Writes the operation attributes for operation code 74: printer-uri, compression-accepted limited
 * to the single keyword none, and document-format-accepted built from the scan settings' accepted
 * output formats.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IPPGetNextDocumentImagesAttributesBuilder extends IPPAttributesBuilderBase
{
    private static final String TAG = "GetNextDocumentImagesAttributesBuilder";
    private IPPRequest m_IPPRequest = null;
    
    public IPPGetNextDocumentImagesAttributesBuilder(IPPRequest ippRequest)
    {
        m_IPPRequest = ippRequest;
    }

    @Override
    public void WriteOperationAttributes(OutputStream ostream)
    {
        // printer-uri is written with no null check, so PrinterUri has to be set for this
        // operation.
        this.WriteURIAttribute("printer-uri", m_IPPRequest.PrinterUri,ostream);
        
        List<String> values4JobAttr = new ArrayList<String>();
        values4JobAttr.add( "none");
        Write1SetOfKeywordAttribute( "compression-accepted", values4JobAttr,   ostream);
        
        List<String> valuesTypeAccepted = new ArrayList<String>();
        String outputTypesAccepted = "";
        
        // ippScanSettings must be non-null here. A null or empty format list falls back to
        // "image/jpeg".
        if(( m_IPPRequest.ippScanSettings.outputDocumentFormatAccepted != null)&&
           ( m_IPPRequest.ippScanSettings.outputDocumentFormatAccepted.size() > 0)  )
        {
            // Formats are copied in list order. For example, an accepted list of image/jpeg and
            // application/pdf yields a two-value set in the same order, while an empty list yields
            // image/jpeg alone.
            for( String outputDocumentFormatElement : m_IPPRequest.ippScanSettings.outputDocumentFormatAccepted )
            {
                if(outputTypesAccepted.length() > 0)
                {
                    outputTypesAccepted += ",";
                }
                valuesTypeAccepted.add(outputDocumentFormatElement);
                outputTypesAccepted +=  outputDocumentFormatElement;
            }
        }
        else
        {
                // default format when none is requested
                valuesTypeAccepted.add("image/jpeg");
        }
        
        Write1SetOfMediaTypeAttribute("document-format-accepted", valuesTypeAccepted, ostream);
    }
       
}
