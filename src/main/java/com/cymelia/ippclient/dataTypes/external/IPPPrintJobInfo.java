/*
 * Holds what identifies one print job in several forms (a numeric id, URIs, a UUID and a tracking
 * code) together with its owner, its name and an IPPJobStatus.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPPrintJobInfo {

    public int JobId;
    public String JobName;
    public String JobOriginatingUserName;
    public String JobPrinterURI;
    public String trackingCode;
    public String JobURI;
    public String JobUUID;
    public IPPJobStatus JobStatus;

}
