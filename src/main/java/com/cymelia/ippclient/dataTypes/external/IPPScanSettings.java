/*
 * Collects the options for a scan request; outputDocumentFormatAccepted allows several formats,
 * where print settings take a single documentFormat.
 */
package com.cymelia.ippclient.dataTypes.external;

import java.util.List;

public class IPPScanSettings {

    public String requestingUserName;
    public String jobName;
    public String inputColorMode;
    public String inputSides;
    public String inputSource;
    public IPPResolution inputResolution;
    public List<String> outputDocumentFormatAccepted;

}
