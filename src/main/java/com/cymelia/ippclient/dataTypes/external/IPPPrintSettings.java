/*
 * Collects the options for one print request as public fields; the int options default to 0 and
 * all others to null.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPPrintSettings {

    public String documentName; 
    public String documentFormat; 
    public String requestingUserName; 
    public String jobName; 
    /**
     * media holds a size keyword string, while mediaCol holds a full IPPMedia description; the two
     * are separate fields and both can be set.
     */
    public String media;
    public IPPMedia mediaCol;
    public int printQuality; 
    public IPPResolution resolution;
    public String sides; 
    public String colorMode; 
    public int orientation; 
    public int stapling; 
    public String collate; 
    public int copies; 
    public String trackingCode;
    
}
