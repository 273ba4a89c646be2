/*
 * Inputs of a cancel request: the job's id and the requesting user's name.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPCancelRequest {

    public int JobId;
    public String RequestingUserName;
}
