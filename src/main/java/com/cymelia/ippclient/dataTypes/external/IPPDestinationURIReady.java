/*
 * One destination: its name, URI, info text and whether it is a directory.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPDestinationURIReady {

    public String DestinationName;
    public String DestinationURI;
    public String DestinationInfo;
    public boolean DestinationIsDirectory;
}
