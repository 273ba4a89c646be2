/*
 * Collects the printer details parsed from a QR payload. hasAnyIdentifier decides whether a scan
 * is usable. It is true when a printer ID, IPv4 or IPv6 value is set, so a payload holding only a
 * MAC, FQDN or display name does not count.
 */
package com.cymelia.mobileprint.qrcode;

public class QrPrinterInfo {

    private String printerId;
    private String ipv4;
    private String ipv6;
    private String mac;
    private String fqdn;
    private String displayName;

    /**
     * A field counts as set whenever it is non-null, so an empty string still counts.
     */
    public boolean hasAnyIdentifier() {
        return hasPrinterId() || hasIpv4() || hasIpv6();
    }

    public boolean hasPrinterId() {
        return this.printerId != null;
    }

    public boolean hasIpv4() {
        return this.ipv4 != null;
    }

    public boolean hasIpv6() {
        return this.ipv6 != null;
    }

    public String getIpv4() {
        return ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    public String getPrinterId() {
        return printerId;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
