/*
 * Builds the attributes for operation code 2 from the request's print settings.
 * WriteOperationAttributes emits printer-uri and, when ippPrintSettings exists, the non-empty name
 * and format fields plus ipp-attribute-fidelity set to true. WriteJobTemplateAttributes emits the
 * job options that pass their range or emptiness checks. The request builder writes the operation
 * group and then, because HasJobTemplateAttributes returns true, a job group, followed by the
 * document data when it is supplied.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IPPPrintJobAttributesBuilder extends IPPAttributesBuilderBase
{
   private static final String TAG = "IPPPrintJobAttributesBuilder";
   private IPPRequest mIPPRequest = null;
   
   public IPPPrintJobAttributesBuilder(IPPRequest ippRequest)
   {
      mIPPRequest = ippRequest;
   }
   
   @Override
   public void WriteOperationAttributes(OutputStream ostream)
   {    
      // Start with printer-uri
      if( mIPPRequest.PrinterUri != null)
      {
         WriteURIAttribute("printer-uri", mIPPRequest.PrinterUri, ostream);
      }

      // Every attribute below depends on ippPrintSettings, and without it only printer-uri is
      // written. Empty strings are treated like null and skipped.
      if( mIPPRequest.ippPrintSettings != null)
      {
         // requestingUserName
         if( mIPPRequest.ippPrintSettings.requestingUserName != null && mIPPRequest.ippPrintSettings.requestingUserName.length() > 0) 
         {
            WriteNameWithoutLanguageAttribute("requesting-user-name", mIPPRequest.ippPrintSettings.requestingUserName, ostream);
         }

         // jobName
         if( mIPPRequest.ippPrintSettings.jobName != null && mIPPRequest.ippPrintSettings.jobName.length() > 0) 
         {
             WriteNameWithoutLanguageAttribute("job-name", mIPPRequest.ippPrintSettings.jobName, ostream);
         }

         // documentName
         if( mIPPRequest.ippPrintSettings.documentName != null && mIPPRequest.ippPrintSettings.documentName.length() > 0) 
         {
             WriteNameWithoutLanguageAttribute("document-name", mIPPRequest.ippPrintSettings.documentName, ostream);
         }

         // documentFormat
         if( mIPPRequest.ippPrintSettings.documentFormat != null && mIPPRequest.ippPrintSettings.documentFormat.length() > 0) 
         {
            WriteMediaTypeAttribute("document-format", mIPPRequest.ippPrintSettings.documentFormat, ostream);
         }
         
         // ipp-attribute-fidelity
         WriteBooleanAttribute("ipp-attribute-fidelity", true, ostream);

      }
   }

   @Override
   public void WriteJobTemplateAttributes(OutputStream ostream)
   {
      // With null ippPrintSettings, the job group opened by the request builder stays empty.
      if( mIPPRequest.ippPrintSettings != null)
      {
         // copies
         if ( mIPPRequest.ippPrintSettings.copies > 0 )   
         {
            // A copies count of 0 or less is omitted, while 2 writes copies with the value 2.
            WriteIntegerAttribute("copies", mIPPRequest.ippPrintSettings.copies, ostream);
         }
         
         // finishings
         if( mIPPRequest.ippPrintSettings.stapling >= 0x0003 && 
             mIPPRequest.ippPrintSettings.stapling <= 0x001F)
         {
            // Stapling values outside the inclusive range 3 to 31 are skipped. A value of 4 is
            // written as a one-element finishings set holding 4.
            List<Integer> finishingList = new ArrayList<Integer>();
            finishingList.add(mIPPRequest.ippPrintSettings.stapling);
            Write1SetOfEnumAttribute("finishings", finishingList, ostream);
         }
         
         // sides
         if( mIPPRequest.ippPrintSettings.sides != null && mIPPRequest.ippPrintSettings.sides.length() > 0)
         {
            WriteKeywordAttribute("sides", mIPPRequest.ippPrintSettings.sides, ostream);
         }
         
         // orientationRequested
         if( mIPPRequest.ippPrintSettings.orientation >= 0x0003 &&
             mIPPRequest.ippPrintSettings.orientation <= 0x0006)
         {
            // orientation is written only within 3 to 6 inclusive, so 0 or 7 emits nothing.
            WriteEnumAttribute("orientation-requested", mIPPRequest.ippPrintSettings.orientation, ostream);
         }
         
         // resolution
         if( mIPPRequest.ippPrintSettings.resolution != null)
         {
            // printer-resolution is written for any non-null resolution without further checks.
            WriteResolutionAttribute("printer-resolution", mIPPRequest.ippPrintSettings.resolution, ostream);
         }
         
         // printQuality
         if( mIPPRequest.ippPrintSettings.printQuality >= 0x0003 &&
               mIPPRequest.ippPrintSettings.printQuality <= 0x0005)
         {
            // print-quality accepts only 3 to 5 inclusive, and other values are dropped.
            WriteEnumAttribute("print-quality", mIPPRequest.ippPrintSettings.printQuality, ostream);
         }
         
         // colorMode
         if( mIPPRequest.ippPrintSettings.colorMode != null && mIPPRequest.ippPrintSettings.colorMode.length() > 0)
         {
            WriteKeywordAttribute("print-color-mode", mIPPRequest.ippPrintSettings.colorMode, ostream);
         }
         
         // media-col if present, else media
         if( mIPPRequest.ippPrintSettings.mediaCol != null)
         {
            // media-col takes precedence: when a media collection is set, the plain media keyword
            // is never written, even if media is also non-null.
            WriteMediaCollection("media-col", mIPPRequest.ippPrintSettings.mediaCol, ostream);
         }
         else
         if( mIPPRequest.ippPrintSettings.media != null)
         { 
              WriteKeywordAttribute("media",mIPPRequest.ippPrintSettings.media, ostream);
         }
      }
   }
   
   @Override
	public boolean HasJobTemplateAttributes() {
		// Always true, so the request builder writes the job group tag before it calls
		// WriteJobTemplateAttributes.
		return true;
	}
}
