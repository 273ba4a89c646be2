/*
 * Writes the operation attributes used when operation code 11 targets a printer: only printer-uri,
 * and only when it is non-null. A null URI leaves just the charset and language that the request
 * builder writes first.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;

public class IPPPrintCapabilityAttributeBuilder extends IPPAttributesBuilderBase
{
   private static final String TAG = "PrintCapabilityAttributeBuilder";
   private IPPRequest m_IPPRequest = null;
   
   public IPPPrintCapabilityAttributeBuilder(IPPRequest ippRequest)
   {
      m_IPPRequest = ippRequest;
   }
   
   @Override
   public void WriteOperationAttributes(OutputStream ostream)
   {    
      // Start with printer-uri
      if( m_IPPRequest.PrinterUri != null)
      {
         WriteURIAttribute("printer-uri", m_IPPRequest.PrinterUri, ostream);
      }
   }
}
