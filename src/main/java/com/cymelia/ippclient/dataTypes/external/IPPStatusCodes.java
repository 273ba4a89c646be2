/*
 * Defines int result codes that start at 1000, for callers to compare a request's result against.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPStatusCodes {

    /**
     * Success is the single value 1000, and the four codes after it each name a failure.
     */
    public static final int IPP_REQUEST_SUCCESS = 1000;
    public static final int IPP_REQUEST_FAILED = 1001;
    public static final int IPP_REQUEST_ERROR_SERVER_BUSY = 1002;
    public static final int IPP_REQUEST_ERROR_NOT_POSSIBLE = 1003;
    public static final int IPP_REQUEST_ERROR_NOT_FOUND = 1004;
}
