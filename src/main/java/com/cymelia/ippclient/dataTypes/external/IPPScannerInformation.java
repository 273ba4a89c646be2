/*
 * Extends the shared device attributes with scanner capabilities, mostly supported lists for input
 * colour mode, sides, source, resolution, destinations and output format.
 */
package com.cymelia.ippclient.dataTypes.external;

import java.util.List;

public class IPPScannerInformation extends IPPBaseAttributes {

    public List<String> DeviceIPPFeaturesSupported;
    public List<IPPDestinationURIReady> DeviceDestinationURIReady;
    public List<String> DeviceDestinationURISchemesSupported;
    /**
     * Boxed Boolean, so null can mean the value was never reported, unlike a primitive false.
     */
    public Boolean DeviceMultipleDestinationURISSupported;
    public List<String> DeviceInputAttributesSupported;
    /**
     * Defaults are held as a list of IPPScanSettings rather than as single values.
     */
    public List<IPPScanSettings> DeviceInputAttributesDefaults;
    public List<String> DeviceOutputDocumentFormatSupported;
    public String DeviceOutputDocumentFormatDefault;
    public List<String> DeviceInputColorModeSupported;
    public List<String> DeviceInputSidesSupported;
    public List<String> DeviceInputSourceSupported;
    public List<IPPResolution> DeviceInputResolutionSupported;

}
