/*
 * Writes the operation attributes for operation code 9: printer-uri when it is non-empty, then
 * job-id and an optional requesting-user-name taken from ippGetJobInfoSettings.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.external.IPPGetJobInfoSettings;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;

public class IPPGetJobAttributesBuilder extends IPPAttributesBuilderBase
{
   private static final String TAG = "IPPGetJobAttributesBuilder";
   private IPPRequest m_IPPRequest = null;
   
   public IPPGetJobAttributesBuilder(IPPRequest ippRequest)
   {
      m_IPPRequest = ippRequest;
   }
   
   @Override
   public void WriteOperationAttributes(OutputStream ostream)
   {    
      // Start with printer-uri
      if( m_IPPRequest.PrinterUri != null && m_IPPRequest.PrinterUri.length() > 0)
      {
         WriteURIAttribute("printer-uri", m_IPPRequest.PrinterUri, ostream);
      }

      // job-id
      if( m_IPPRequest.ippGetJobInfoSettings != null)
      { 
         IPPGetJobInfoSettings ippGetJobInfoSettings = m_IPPRequest.ippGetJobInfoSettings; 
         // job-id and the user name are written only when ippGetJobInfoSettings is present, so a
         // null settings object leaves just printer-uri. The user name is also skipped when it is
         // null or empty.
         this.WriteIntegerAttribute("job-id", ippGetJobInfoSettings.JobId, ostream);
                  
         // requesting-user-name
         if( ippGetJobInfoSettings.RequestingUserName != null && ippGetJobInfoSettings.RequestingUserName.length() > 0) 
         {
            this.WriteKeywordAttribute("requesting-user-name", ippGetJobInfoSettings.RequestingUserName, ostream);
         }
      }
   }
}
