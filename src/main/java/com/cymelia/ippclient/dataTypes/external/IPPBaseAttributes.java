/*
 * Holds the device attributes shared by printers and scanners as public mutable fields, which
 * IPPPrinterInformation and IPPScannerInformation inherit; every field starts null until a caller
 * sets it.
 */
package com.cymelia.ippclient.dataTypes.external;

import com.cymelia.discoverymanager.datatypes.XeroxPrinterStatus;

import java.util.List;

public class IPPBaseAttributes {
	
    public String HostAddr;
    public String DeviceId;
    public String DeviceLocation;
    public String DeviceGeoLocation;
    public String DeviceName;
    public String DeviceInfo;
    public String DeviceUUID;
    public String DeviceMakeAndModel;
    public XeroxPrinterStatus DeviceStatus;
    /**
     * Language and character set each pair a supported list with one configured value.
     */
    public List<String> DeviceNaturalLangSupported;
    public String DeviceNaturalLangConfigured;
    public List<String> DeviceCharacterSetSupported;
    public String DeviceCharacterSetConfigured;
    public List<String> DeviceIcons;

}
