/*
 * Writes the operation attributes the request builder uses for operation code 8: printer-uri,
 * job-id and requesting-user-name, each only when its source in the IPPRequest is non-null. The
 * request builder writes the charset and natural language before it calls
 * WriteOperationAttributes, so these attributes follow them in the operation group.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;

public class IPPCancelScanJobAttributesBuilder extends IPPAttributesBuilderBase
{
   private static final String TAG = "CancelScanJobAttributesBuilder";
   private IPPRequest m_IPPRequest = null;
   
   public IPPCancelScanJobAttributesBuilder(IPPRequest ippRequest)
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

      // job-id
      if( m_IPPRequest.ippCancelRequest != null)
      {
         // job-id is written whenever ippCancelRequest exists, with no range check on JobId.
         WriteIntegerAttribute("job-id", m_IPPRequest.ippCancelRequest.JobId, ostream);
      }

      // requesting-user-name
      if( m_IPPRequest.ippCancelRequest != null && 
          m_IPPRequest.ippCancelRequest.RequestingUserName != null)
      {
         WriteNameWithoutLanguageAttribute("requesting-user-name", 
                                           m_IPPRequest.ippCancelRequest.RequestingUserName, ostream);
      }
   }
}
