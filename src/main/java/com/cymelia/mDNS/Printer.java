/*
 * Holds one printer service found through mDNS: its address, port, resource path, service and
 * printer names, model, description and vendor. The constructor sets every field once, and the
 * fields are package-private, so only code in this package reads them.
 */
package com.cymelia.mDNS;

import java.net.InetAddress;

/**
 * A printer service found by mDNS.
 */
class Printer
{
    InetAddress address;
    String modelNumber;
    String printerName;
    String description;
    int port;
    String resourcePath;
    String serviceName;
    String vendor;

    Printer(InetAddress address, String modelNumber, String printerName, String description, int port,
            String resourcePath, String serviceName, String vendor)
    {
        this.address = address;
        this.modelNumber = modelNumber;
        this.printerName = printerName;
        this.description = description;
        this.port = port;
        this.resourcePath = resourcePath;
        this.serviceName = serviceName;
        this.vendor = vendor;
    }
}
