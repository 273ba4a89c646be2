package com.cymelia.mobileprint;

/**
 * The cloud service's support details, as the printer configuration reports them.
 */
public class PrinterInfo {
    private final ServiceEndpoints details;

    public PrinterInfo(ServiceEndpoints details) {
        this.details = details;
    }
}
