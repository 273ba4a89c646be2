/*
 * Plain holder for a job lookup: a job id, a tracking code and a requesting user name, with JobId
 * defaulting to 0.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPGetJobInfoSettings {

    public int JobId;
    public String trackingCode;
    public String RequestingUserName;
}
