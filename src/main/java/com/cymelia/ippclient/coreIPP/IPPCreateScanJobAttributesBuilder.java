/*
 * Builds the attributes for operation code 5 from the request's scan settings.
 * WriteOperationAttributes emits printer-uri, the optional user and job names, a one-entry
 * compression-accepted set, the accepted document formats and an input-attributes collection, in
 * that order; WriteJobTemplateAttributes emits destination-uris. Because HasJobTemplateAttributes
 * returns true, the request builder always opens a job group after the operation attributes, even
 * when no destination URIs are written.
 */
package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IPPCreateScanJobAttributesBuilder extends IPPAttributesBuilderBase
{
    private static final String TAG = "CreateScanJobAttributesBuilder";
    private IPPRequest mIPPRequest = null;
    public IPPCreateScanJobAttributesBuilder(IPPRequest ippRequest)
    {
        mIPPRequest = ippRequest;
    }
    /**
     * printer-uri is written without a null check. ippScanSettings must be non-null because its
     * fields are read directly.
     */
    @Override
    public void WriteOperationAttributes(OutputStream ostream)
    {    
        // Start with printer-uri
        this.WriteURIAttribute("printer-uri", mIPPRequest.PrinterUri, ostream);
        //requesting-user-name
        if (mIPPRequest.ippScanSettings.requestingUserName != null)
        {
            WriteNameWithoutLanguageAttribute("requesting-user-name", mIPPRequest.ippScanSettings.requestingUserName, ostream);
        }
        if (mIPPRequest.ippScanSettings.jobName != null)
        {
            //job-name
            WriteNameWithoutLanguageAttribute("job-name", mIPPRequest.ippScanSettings.jobName, ostream);
        }
        //compression-accepted
        List<String> values4JobAttr = new ArrayList<String>();
        values4JobAttr.add("none");
        Write1SetOfKeywordAttribute("compression-accepted", values4JobAttr, ostream);
        //document-format-accepted
        List<String> valuesTypeAccepted = new ArrayList<String>();
        String outputTypesAccepted = "";
        // A null or empty format list falls back to the single entry "image/jpeg".
        if (( mIPPRequest.ippScanSettings.outputDocumentFormatAccepted != null) && 
             ( mIPPRequest.ippScanSettings.outputDocumentFormatAccepted.size() > 0)  )
        {
            // Formats are added in list order, so an accepted list of image/jpeg and
            // application/pdf becomes a two-value document-format-accepted set in that same order.
            for (String outputDocumentFormatElement : mIPPRequest.ippScanSettings.outputDocumentFormatAccepted)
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
        //input-attributes
        WriteInputAttributesCollection("input-attributes", mIPPRequest.ippScanSettings, ostream);
    }
    @Override
    public void WriteJobTemplateAttributes(OutputStream ostream)
    {
        //destination-uris
        if ((mIPPRequest.WorkflowUris != null) && 
            (mIPPRequest.WorkflowUris.size() > 0) )
        {
            // destination-uris is omitted when WorkflowUris is null or empty, which leaves the job
            // group that the request builder opened with no attributes.
            Write1SetOfURIAttribute("destination-uris", mIPPRequest.WorkflowUris, ostream);
        }
    }
    @Override
    public boolean HasJobTemplateAttributes()
    {
        return true;
    }
}
