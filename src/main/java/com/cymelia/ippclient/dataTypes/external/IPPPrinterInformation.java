/*
 * Extends the shared device attributes with printer capabilities, mostly supported lists paired
 * with default values for media, sides, colour mode, quality, resolution, orientation and
 * collation. IPPMedia, IPPMediaSize and IPPResolution carry the structured values. Fields are
 * public and start as null, 0 or false, so a null list or a zero count can mean the value was
 * never filled.
 */
package com.cymelia.ippclient.dataTypes.external;

import java.util.List;

public class IPPPrinterInformation extends IPPBaseAttributes {

    /**
     * DeviceMediaSupported holds keyword strings, while DeviceMediaSizeSupported below holds
     * IPPMediaSize objects that can be compared with the IPPMediaSizeCodes constants by name or
     * dimensions.
     */
    public List<String> DeviceMediaSupported;
    public List<String> DeviceMediaColorSupported;
    public List<IPPMediaSize> DeviceMediaSizeSupported;
    public List<String> DeviceMediaSourceSupported;
    public List<String> DeviceMediaTypeSupported;
    public List<String> DeviceSidesSupported;
    public String DeviceSidesDefault;
    public List<String> DevicePrintColorModeSupported;
    public String DevicePrintColorModeDefault;
    /**
     * Finishings and print quality are integer codes, matching the int stapling and printQuality
     * fields of IPPPrintSettings.
     */
    public List<Integer> DeviceFinishingsSupported;
    public List<Integer> DevicePrintQualitySupported;
    public List<IPPResolution> DevicePrinterResolutionSupported;
    public String DevicePrinterDnsSdName;
    public int DevicePrintQualityDefault;
    public IPPResolution DevicePrinterResolutionDefault;
    public String DeviceOrientationRequestedDefault;
    public List<String> DeviceOrientationRequestedSupported;
    public List<String> DeviceOutputDocumentFormatSupported;
    /**
     * Ready media are full IPPMedia descriptions held in a list, and the default is a single
     * IPPMedia.
     */
    public List<IPPMedia> DeviceMediaColReady;
    public IPPMedia DeviceMediaColDefault;
    public List<String> DeviceSheetCollationSupported;
    public String DeviceSheetCollationDefault;
    public String mDevicePdfVersionsSupported;
    public String mDevicePdfKoctetsSupported;
    public List<String> mDeviceMediaReady;
    public String mDeviceMediaDefault;
    /**
     * These margins are plain ints with no -1 default, unlike IPPMedia, so an unfilled margin here
     * reads 0.
     */
    public int mDeviceMediaTopMarginSupported;
    public int mDeviceMediaLeftMarginSupported;
    public int mDeviceMediaBottomMarginSupported;
    public int mDeviceMediaRightMarginSupported;
    public String mDeviceOutputBinSupported;
    public String mDeviceJpegKoctetsSupported;
    public String mDeviceJpegXdimensionSupported;
    public String mDeviceJpegYdimensionSupported;
    public boolean mDeviceMultipleDocumentJobsSupported;
    public List<String> mDevicePrintScalingSupported;
    public List<String> mDevicePrintContentOptimizeSupported;
    public String mDevicePrintContentOptimizeDefault;
    public List<String> mDevicePrinterKind;
    public List<String> mDeviceUrfSupported;
    public String mDevicePdlOverrideSupported;
    public int mDevicePagesPerMinute;
    public int mDevicePagesPerMinuteColor;
    public int mDeviceMultipleOperationTimeOut;
    public String mDeviceOutputBinDefault;
    public String mDeviceOutputModeDefault;
    public String mDeviceIdentifyActionsSupported;
    public String mDevicePrinterSuppliesInfo;
    public String mDevicePrinterSupplyInfoUri;
    public String DevicePrinterMoreInfoManufacturer;

}
