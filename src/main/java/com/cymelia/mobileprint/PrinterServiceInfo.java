/*
 * Reads printer attributes from a ServiceRecord's TXT map, looking up lowercase keys to match what
 * ServiceRecordParser stores. Missing keys fall back: the name uses "ty" and then the service
 * name, the model uses "ty" and then "product", and the vendor uses "usb_mfg" and then the first
 * word of "ty".
 */
package com.cymelia.mobileprint;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * The printer-related keys of an IPP service record (Bonjour Printing TXT keys).
 */
public class PrinterServiceInfo
{
    private final ServiceRecord record;

    public PrinterServiceInfo(ServiceRecord record)
    {
        this.record = record;
    }

    private String txt(String key)
    {
        return record.getTxt().get(key);
    }

    /** An IPP service whose host address is known. */
    public boolean isPrintable()
    {
        return record.getServiceType().startsWith("_ipp._tcp.") && record.getAddress() != null;
    }

    public boolean supportsFormat(String mimeType)
    {
        String pdl = txt("pdl");
        // The pdl value is split on commas with no trimming, so "application/pdf,image/jpeg"
        // matches "image/jpeg", but a value with a space after the comma would not.
        return pdl != null && Arrays.asList(pdl.split(",")).contains(mimeType);
    }

    public String getModelNumber()
    {
        return txt("ty") != null ? txt("ty") : txt("product");
    }

    public String getResourcePath()
    {
        // The result always starts with a slash: rp "ipp/print" gives "/ipp/print", and a missing
        // rp gives "/".
        return "/" + (txt("rp") != null ? txt("rp") : "");
    }

    public String getDescription()
    {
        return txt("note");
    }

    public String getVendor()
    {
        if (txt("usb_mfg") != null)
            return txt("usb_mfg");
        // A ty of "Brand Series 400" gives the vendor "Brand"; with neither key present, the
        // vendor is null.
        return txt("ty") != null ? txt("ty").split(" ")[0] : null;
    }

    public InetAddress getAddress()
    {
        return record.getAddress();
    }

    public String getPrinterName()
    {
        return txt("ty") != null ? txt("ty") : record.getServiceName();
    }
}
