/*
 * Turns a finished IPP exchange into result objects and hands them to the callback interface of
 * the app activity that IPPService currently exposes. processResponse is the entry point. It picks
 * a branch by request.Operation and checks request.statusCode and whether
 * request.AdditionalAttributes were parsed. It then builds a job, printer or scanner info object,
 * or sends a null result with a failure code. Every builder walks the flat AdditionalAttributes
 * list with FindItem and converts values through helpers such as Get1SetOfStrings and
 * Get1SetOfInteger, leaving fields unset when a key is absent. For operation 0x004A the raw
 * response stream is instead copied to an image file, and that file's path is reported.
 */
package com.cymelia.ippclient.coreIPP;

import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.valmelix.transformer.wrapper.FileCreator;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.external.IPPBaseAttributes;
import com.cymelia.ippclient.dataTypes.external.IPPDestinationURIReady;
import com.cymelia.ippclient.dataTypes.external.IPPJobStatus;
import com.cymelia.ippclient.dataTypes.external.IPPMedia;
import com.cymelia.ippclient.dataTypes.external.IPPMediaSize;
import com.cymelia.ippclient.dataTypes.external.IPPPrintJobInfo;
import com.cymelia.ippclient.dataTypes.external.IPPPrinterInformation;
import com.cymelia.ippclient.dataTypes.external.IPPResolution;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;
import com.cymelia.ippclient.dataTypes.external.IPPScannerInformation;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;
import com.cymelia.ippclient.dataTypes.internal.ResponseAttribute;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterStatus;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class IPPResponseProcessor parses the response result to corresponding response objects
 * supported by the IPP protocol and initiate callbacks which sends back the processed results.
 */
public class IPPResponseProcessor {

    private final static String TAG = "IPPRequestProcessor";

    /**
     * Process the response which comes from the device and send response in Object format to User interface.
     *
     * @param request   the IPPRequest container which contain all informations requires for parsing.
     * @param response  the response stream from the device.
     * @param source the device type; for attribute requests it selects whether printer or scanner
     *               attributes are parsed.
     */
    public void processResponse(IPPRequest request, InputStream response, IPPService.Device source) {

        // Branch for operation 0x0002. In every branch of this method, 1000 goes with the success
        // path and 1001 with the failure path; the cancel branch also uses 1003 and 1004.
        if (request.Operation == 0x0002) {
            // Because && binds tighter than ||, this is a failure when the status is neither
            // 0x0000 nor 0x0001, or when no attributes came back at all. For example, status
            // 0x0001 with attributes takes the success branch, while status 0x0000 without
            // attributes fails.
            if (request.statusCode != 0x0000 && request.statusCode != 0x0001 || request.AdditionalAttributes == null) {
                if (IPPService.GetPrintingAppActivity() != null) {
                    // The failure callback still carries a job info object. GetPrintJobInfo
                    // accepts a null attribute list and then fills only the tracking code.
                    IPPPrintJobInfo printJobInfo = this.GetPrintJobInfo(request);
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).PrintJobInfoCallback(printJobInfo, 1001);
                }
            } else {
                // Built before the activity check, so the attributes are parsed even when no
                // printing activity is registered to receive them.
                IPPPrintJobInfo printJobInfo = this.GetPrintJobInfo(request);
                if (IPPService.GetPrintingAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).PrintJobInfoCallback(printJobInfo, 1000);
                }
            }
        } else if (request.Operation == 0x0005) {
            // Operation 0x0005 succeeds only on status 0x0000 exactly, unlike 0x0002, which also
            // accepts 0x0001. The attribute list must be non-null because GetScanJobInfo passes it
            // straight to FindItem.
            if (request.statusCode == 0x0000 && request.AdditionalAttributes != null) {
                // The scan job result is also an IPPPrintJobInfo, but it is delivered through
                // ScanJobInfoCallback on the printing activity.
                IPPPrintJobInfo scanJobInfo = this.GetScanJobInfo(request);
                if (IPPService.GetPrintingAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).ScanJobInfoCallback(scanJobInfo, 1000);
                }
            } else {
                // On failure no job object is built, and the callback receives null with 1001.
                if (IPPService.GetPrintingAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).ScanJobInfoCallback(null, 1001);
                }
            }
        } else if (request.Operation == 0x004A) {
            // For operation 0x004A the document data travels in the response stream itself rather
            // than in attributes. mOutputFile stays null unless the stream is written to disk.
            String mOutputFile = null;
            if (request.statusCode == 0x0000) {
                // A null stream skips the write and leaves mOutputFile null.
                if (response != null)
                    mOutputFile = this.WriteScanDocData(response, request);
                // The code sent is 1001 only when a stream was present but WriteScanDocData
                // returned null; otherwise it is 1000. So a null stream yields (null, 1000) and a
                // completed write yields (path, 1000). This result goes to the scanning activity,
                // not the printing one.
                if (IPPService.GetScanningAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks) IPPService.GetScanningAppActivity()).ScanImagesCallback(mOutputFile, response != null && mOutputFile == null ? 1001 : 1000);
                }
            } else {
                // Any non-zero status skips reading the stream entirely.
                if (IPPService.GetScanningAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks) IPPService.GetScanningAppActivity()).ScanImagesCallback(null, 1001);
                }
            }
        } else if (request.Operation == 0x000B) // Get-Attr
        {
            // A status of 0x0507 ends processing with no callback at all, so listeners hear
            // neither success nor failure for that reply.
            if (request.statusCode != 0x0507)
            {
                // Parsing requires status 0x0000 exactly and a non-null attribute list, since the
                // attribute builders call FindItem on that list directly.
                if (request.statusCode == 0x0000 && request.AdditionalAttributes != null) {
                    // source selects the parser. PRINTER results are reported to the discovery
                    // activity and SCANNER results to the scanning activity. The switch has no
                    // default, so any other Device value produces no callback.
                    switch (source) {
                        case PRINTER:
                            getPrinterAttributes(request, source);
                            break;
                        case SCANNER:
                            getScannerAttributes(request, source);
                            break;
                    }
                } else {
                    // The failure report always goes to the discovery activity, even when source
                    // is SCANNER.
                    if (IPPService.GetDiscoveryAppActivity() != null)
                        ((IPPClient.IPPClientCallbacks) IPPService.GetDiscoveryAppActivity()).DeviceInfoCallback(null, source, 1001);
                }
            }
        } else if (request.Operation == 0x0008) // Cancel-Job
        {
            // Read before the activity check, so ippCancelRequest must be non-null for every
            // cancel reply.
            int mJobId = request.ippCancelRequest.JobId;
            // Default outcome for any status not listed in the switch below.
            int mStatus = 1001;
            if (IPPService.GetPrintingAppActivity() != null) {
                // Maps the IPP status onto the callback code: 0x0000 gives 1000, 0x0404 gives
                // 1003, 0x0406 gives 1004, and any other value, for example 0x0400, keeps 1001.
                switch (request.statusCode) {
                    case 0x0000:
                        mStatus = 1000;
                        break;
                    case 0x0404:
                        mStatus = 1003;
                        break;
                    case 0x0406:
                        mStatus = 1004;
                        break;
                }
                // Both cancel callbacks are sent to the printing activity; only the method called
                // differs by source.
                switch (source) {
                    case PRINTER:
                        ((IPPClient.IPPClientCallbacks)
                                IPPService.GetPrintingAppActivity()).CancelPrintJobCallback(mJobId, mStatus);
                        break;
                    case SCANNER:
                        ((IPPClient.IPPClientCallbacks)
                                IPPService.GetPrintingAppActivity()).CancelScanJobCallback(mJobId, mStatus);
                        break;
                }
            }
        } else if (request.Operation == 0x0009) // Get_Job_Attr
        {
            // Accepts both 0x0000 and 0x0001 as success, as operation 0x0002 does, provided
            // attributes are present.
            if ((request.statusCode == 0x0000 ||
                    request.statusCode == 0x0001) && request.AdditionalAttributes != null) {
                IPPPrintJobInfo printJobInfo = this.GetPrintJobInfo(request);
                if (IPPService.GetPrintingAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).PrintJobInfoCallback(printJobInfo, 1000);
                }
            } else {
                // The failure path builds job info too, so the tracking code still reaches the
                // caller when the device returned no attributes.
                IPPPrintJobInfo printJobInfo = this.GetPrintJobInfo(request);
                if (IPPService.GetPrintingAppActivity() != null) {
                    ((IPPClient.IPPClientCallbacks)
                            IPPService.GetPrintingAppActivity()).PrintJobInfoCallback(printJobInfo, 1001);
                }
            }
        }
    }

    /**
     * Builds the scan job information from the response attributes.
     * <p/>
     * the Source IPPRequest container which contain all informations requires for parsing.
     *
     * @return scanJobInfo the IPPPrintJobInfo object which contains all the attributes with its Scanning job information
     */
    private IPPPrintJobInfo GetScanJobInfo(IPPRequest request) {
        // Fields whose keys are absent keep their IPPPrintJobInfo defaults. The tracking code is
        // not set here, unlike in GetPrintJobInfo.
        IPPPrintJobInfo scanJobInfo = new IPPPrintJobInfo();
        ResponseAttribute item = FindItem("job-uri", request.AdditionalAttributes);
        if (item != null) {
            scanJobInfo.JobURI = item.value;
        }
        item = FindItem("job-id", request.AdditionalAttributes);
        if (item != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric job-id, and that
            // exception propagates out of processResponse.
            scanJobInfo.JobId = Integer.parseInt(item.value);
        }
        item = FindItem("job-name", request.AdditionalAttributes);
        if (item != null) {
            scanJobInfo.JobName = item.value;
        }
        item = FindItem("job-originating-user-name", request.AdditionalAttributes);
        if (item != null) {
            scanJobInfo.JobOriginatingUserName = item.value;
        }
        item = FindItem("job-printer-uri", request.AdditionalAttributes);
        if (item != null) {
            scanJobInfo.JobPrinterURI = item.value;
        }
        item = FindItem("job-uuid", request.AdditionalAttributes);
        if (item != null) {
            scanJobInfo.JobUUID = item.value;
        }
        // Job state, reasons and message are read from the same attribute list through
        // GetJobStatusInfo.
        scanJobInfo.JobStatus = this.GetJobStatusInfo(request.AdditionalAttributes);
        return scanJobInfo;
    }

    /**
     * Builds the print job information from the request settings and the response attributes.
     * <p/>
     * the Source IPPRequest container which contain all informations requires for parsing.
     *
     * @return printJobInfo the IPPPrintJobInfo object which contains all the attributes with its Printing job information
     */
    private IPPPrintJobInfo GetPrintJobInfo(IPPRequest request) {
        // Unlike GetScanJobInfo, this builder also serves failure paths, so it must cope with a
        // null attribute list.
        IPPPrintJobInfo printJobInfo = new IPPPrintJobInfo();

        // The tracking code comes from the request that started the job. Print settings take
        // precedence, and the get-job-info settings are used only when no print settings are
        // attached; with neither, the field stays unset.
        if (request.ippPrintSettings != null)
            printJobInfo.trackingCode = request.ippPrintSettings.trackingCode;
        else if (request.ippGetJobInfoSettings != null)
            printJobInfo.trackingCode = request.ippGetJobInfoSettings.trackingCode;

        // Without attributes the result carries only the tracking code, and JobStatus stays unset.
        if (request.AdditionalAttributes != null) {
            ResponseAttribute item = FindItem("job-uri", request.AdditionalAttributes);
            if (item != null) {
                printJobInfo.JobURI = item.value;
            }
            item = FindItem("job-id", request.AdditionalAttributes);
            if (item != null) {
                // A non-numeric job-id throws NumberFormatException here as well.
                printJobInfo.JobId = Integer.parseInt(item.value);
            }
            item = FindItem("job-name", request.AdditionalAttributes);
            if (item != null) {
                printJobInfo.JobName = item.value;
            }
            item = FindItem("job-originating-user-name", request.AdditionalAttributes);
            if (item != null) {
                printJobInfo.JobOriginatingUserName = item.value;
            }
            item = FindItem("job-printer-uri", request.AdditionalAttributes);
            if (item != null) {
                printJobInfo.JobPrinterURI = item.value;
            }
            item = FindItem("job-uuid", request.AdditionalAttributes);
            if (item != null) {
                printJobInfo.JobUUID = item.value;
            }
            printJobInfo.JobStatus = this.GetJobStatusInfo(request.AdditionalAttributes);
        }
        return printJobInfo;
    }

    /**
     * Parse the response attributes of a scanner device and report them through the scanning callback.
     * <p/>
     * request- the Source IPPRequest container which contain all informations requires for parsing.
     * source- the Device source object which contains information whether this scanner object resides in
     * PRINTER or SCANNER.
     */
    private void getScannerAttributes(IPPRequest request, IPPService.Device source) {
        // Built fresh for each reply and filled only for keys that are present. The finished
        // object is handed to the scanning activity's DeviceInfoCallback at the end.
        IPPScannerInformation scannerInformation = new IPPScannerInformation();

        // HostAddr comes from the request, not the response, so it is set even when the device
        // reports no name.
        scannerInformation.HostAddr = request.HostName;

        // Name, location, character sets, languages and device status are parsed by the helper
        // shared with the printer parser.
        commonAttributes(scannerInformation, request);

        // Each input-attributes-default entry is a collection of scan settings, which
        // GetInputAttrDefaults turns into a list of IPPScanSettings.
        ResponseAttribute item = FindItem("input-attributes-default", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputAttributesDefaults = GetInputAttrDefaults(item);

        item = FindItem("input-attributes-supported", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputAttributesSupported = this.Get1SetOfStrings(item);

        item = FindItem("input-color-mode-supported", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputColorModeSupported = this.Get1SetOfStrings(item);

        // Values are "XxY" strings that GetResolution splits, so "300x600" becomes xRes 300 and
        // yRes 600.
        item = FindItem("input-resolution-supported", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputResolutionSupported = this.GetResolution(item);

        item = FindItem("input-sides-supported", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputSidesSupported = this.Get1SetOfStrings(item);

        item = FindItem("input-source-supported", request.AdditionalAttributes);
        if (item != null)
            scannerInformation.DeviceInputSourceSupported = this.Get1SetOfStrings(item);

        item = FindItem("ipp-features-supported", request.AdditionalAttributes);
        if (item != null) {
            scannerInformation.DeviceIPPFeaturesSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("destination-uri-schemes-supported", request.AdditionalAttributes);
        if (item != null) {
            scannerInformation.DeviceDestinationURISchemesSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("document-format-supported", request.AdditionalAttributes);
        if (item != null) {
            scannerInformation.DeviceOutputDocumentFormatSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("document-format-default", request.AdditionalAttributes);
        if (item != null) {
            scannerInformation.DeviceOutputDocumentFormatDefault = item.value;
        }

        item = FindItem("multiple-destination-uris-supported", request.AdditionalAttributes);
        if (item != null) {
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // text, or null, gives false.
            scannerInformation.DeviceMultipleDestinationURISSupported = Boolean.parseBoolean(item.value);
        }

        // Each destination entry is a collection of name, URI, info and an is-directory flag,
        // turned into IPPDestinationURIReady objects.
        item = FindItem("destination-uri-ready", request.AdditionalAttributes);
        if (item != null) {
            scannerInformation.DeviceDestinationURIReady = this.GetDestinationURIReady(item);
        }

        // Without a scanning activity, the parsed object is discarded.
        if (IPPService.GetScanningAppActivity() != null) {
            ((IPPClient.IPPClientCallbacks) IPPService.GetScanningAppActivity()).DeviceInfoCallback(scannerInformation, source, 1000);
        }
    }

    /**
     * Parse the response attributes of a printer device and report them through the discovery callback.
     * <p/>
     * request- the Source IPPRequest container which contain all informations requires for parsing.
     * source- the Device source object which contains information whether this scanner object resides in
     * PRINTER or SCANNER.
     */
    private void getPrinterAttributes(IPPRequest request, IPPService.Device source) {

        // Same pattern as the scanner parser, but it reads printer keys and reports to the
        // discovery activity.
        IPPPrinterInformation printerInformation = new IPPPrinterInformation();

        printerInformation.HostAddr = request.HostName;

        this.commonAttributes(printerInformation, request);

        ResponseAttribute item = FindItem("multiple-document-jobs-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMultipleDocumentJobsSupported = Boolean.parseBoolean(item.value);
        }

        item = FindItem("sheet-collate-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceSheetCollationSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("sheet-collate-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceSheetCollationDefault = item.value;
        }

        item = FindItem("orientation-requested-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceOrientationRequestedSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("orientation-requested-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceOrientationRequestedDefault = item.value;
        }

        item = FindItem("print-scaling-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrintScalingSupported = this.Get1SetOfStrings(item);
        }

        // print-quality-default is parsed as a plain integer, so a non-numeric value throws
        // NumberFormatException.
        item = FindItem("print-quality-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrintQualityDefault = Integer.parseInt(item.value);
        }

        item = FindItem("print-quality-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrintQualitySupported = this.Get1SetOfInteger(item);
        }

        // Each supported resolution string is split on "x" into an IPPResolution, so "600x1200"
        // gives x 600 and y 1200. A value without "x" leaves mPair with one element, and mPair[1]
        // then throws ArrayIndexOutOfBoundsException.
        item = FindItem("printer-resolution-supported", request.AdditionalAttributes);
        if (item != null) {

            // The list is created only when the key exists; otherwise
            // DevicePrinterResolutionSupported keeps whatever default IPPPrinterInformation gives
            // it.
            printerInformation.DevicePrinterResolutionSupported = new ArrayList<>();
            ArrayList<String> mResolutionSupported = this.Get1SetOfStrings(item);
            for (String mStrItem : mResolutionSupported) {
                String[] mPair = mStrItem.split("x");
                int x = Integer.parseInt(mPair[0]);
                int y = Integer.parseInt(mPair[1]);
                IPPResolution mResolution = new IPPResolution(x, y);
                printerInformation.DevicePrinterResolutionSupported.add(mResolution);
            }
        }

        item = FindItem("sides-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceSidesDefault = item.value;
        }

        item = FindItem("sides-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceSidesSupported = this.Get1SetOfStrings(item);
        }

        // media-col-ready may be a single collection or a set of them, and getMediaCollectionReady
        // returns a list in either case.
        item = FindItem("media-col-ready", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaColReady = this.getMediaCollectionReady(item);
        }

        // The default media is one collection, so its sub-items go straight to getMediaColReady.
        item = FindItem("media-col-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaColDefault = this.getMediaColReady(item.subItems);
        }

        item = FindItem("media-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaDefault = item.value;
        }

        item = FindItem("media-ready", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaReady = this.Get1SetOfStrings(item);
        }

        item = FindItem("media-source-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaSourceSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("media-color-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaColorSupported = this.Get1SetOfStrings(item);
        }

        // Pages per minute, and the colour figure below, are parsed as integers and throw
        // NumberFormatException on non-numeric text.
        item = FindItem("pages-per-minute", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePagesPerMinute = Integer.parseInt(item.value);
        }

        item = FindItem("pages-per-minute-color", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePagesPerMinuteColor = Integer.parseInt(item.value);
        }

        item = FindItem("pdl-override-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePdlOverrideSupported = item.value;
        }

        item = FindItem("print-content-optimize-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrintContentOptimizeSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("print-content-optimize-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrintContentOptimizeDefault = item.value;
        }

        item = FindItem("printer-more-info-manufacturer", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrinterMoreInfoManufacturer = item.value;
        }

        item = FindItem("printer-supplies-info", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrinterSuppliesInfo = item.value;
        }

        item = FindItem("printer-kind", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrinterKind = this.Get1SetOfStrings(item);
        }

        item = FindItem("multiple-operation-time-out", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMultipleOperationTimeOut = Integer.parseInt(item.value);
        }

        item = FindItem("identify-actions-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceIdentifyActionsSupported = item.value;
        }

        item = FindItem("jpeg-k-octets-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceJpegKoctetsSupported = item.value;
        }

        item = FindItem("jpeg-x-dimension-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceJpegXdimensionSupported = item.value;
        }

        item = FindItem("jpeg-y-dimension-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceJpegYdimensionSupported = item.value;
        }

        item = FindItem("output-bin-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceOutputBinSupported = item.value;
        }

        item = FindItem("output-bin-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceOutputBinDefault = item.value;
        }

        item = FindItem("print-color-mode-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrintColorModeSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("print-color-mode-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrintColorModeDefault = item.value;
        }

        item = FindItem("media-type-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaTypeSupported = this.Get1SetOfStrings(item);
        }

        // Entries may hold exact dimensions or ranges; getMediaSizeSupported handles both forms.
        item = FindItem("media-size-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaSizeSupported = this.getMediaSizeSupported(item);
        }

        item = FindItem("media-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceMediaSupported = this.Get1SetOfStrings(item);
        }

        // Only the first value of each margin set is kept, so a set of 0, 300 and 500 stores 0. An
        // empty set makes get(0) throw IndexOutOfBoundsException.
        item = FindItem("media-bottom-margin-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaBottomMarginSupported = this.Get1SetOfInteger(item).get(0);
        }

        item = FindItem("media-top-margin-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaTopMarginSupported = this.Get1SetOfInteger(item).get(0);
        }

        item = FindItem("media-left-margin-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaLeftMarginSupported = this.Get1SetOfInteger(item).get(0);
        }

        item = FindItem("media-right-margin-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceMediaRightMarginSupported = this.Get1SetOfInteger(item).get(0);
        }

        item = FindItem("pdf-k-octets-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePdfKoctetsSupported = item.value;
        }

        item = FindItem("pdf-versions-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePdfVersionsSupported = item.value;
        }

        item = FindItem("printer-dns-sd-name", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DevicePrinterDnsSdName = item.value;
        }

        item = FindItem("printer-supply-info-uri", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrinterSupplyInfoUri = item.value;
        }

        // The default resolution is a single "XxY" value, so "600x1200" gives x 600 and y 1200.
        item = FindItem("printer-resolution-default", request.AdditionalAttributes);
        if (item != null) {
            String[] mPair = item.value.split("x");
            int x = Integer.parseInt(mPair[0]);
            int y = Integer.parseInt(mPair[1]);
            IPPResolution mResolution = new IPPResolution(x, y);
            printerInformation.DevicePrinterResolutionDefault = mResolution;
        }

        item = FindItem("printer-supplies-info", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDevicePrinterSuppliesInfo = item.value;
        }

        item = FindItem("urf-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceUrfSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("output-mode-default", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.mDeviceOutputModeDefault = item.value;
        }

        // Finishings are integer values and are collected by Get1SetOfInteger.
        item = FindItem("finishings-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceFinishingsSupported = this.Get1SetOfInteger(item);
        }

        // getScannerAttributes reads the same key into the scanner object, so both device types
        // expose their accepted document formats.
        item = FindItem("document-format-supported", request.AdditionalAttributes);
        if (item != null) {
            printerInformation.DeviceOutputDocumentFormatSupported = this.Get1SetOfStrings(item);
        }

        // The printer object is sent only when a discovery activity exists; otherwise it is
        // dropped.
        if (IPPService.GetDiscoveryAppActivity() != null)
            ((IPPClient.IPPClientCallbacks) IPPService.GetDiscoveryAppActivity()).DeviceInfoCallback(printerInformation, source, 1000);
    }

    /**
     * various common attributes which can be retrieved from both Printer and Scanner.
     *
     * @param baseAttributes The IPPBaseAttributes is inherited by both IPPPrinterInformation and IPPScannerInformation.
     * @param request        The IPPRequest parameter is the container which contains all informations requires for parsing.
     */
    private void commonAttributes(IPPBaseAttributes baseAttributes, IPPRequest request) {
        // The printer-prefixed keys below are read for scanners as well as printers, and each
        // value is stored on the shared base type.
        ResponseAttribute item = FindItem("printer-name", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceName = item.value;
        }

        item = FindItem("printer-info", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceInfo = item.value;
        }

        item = FindItem("printer-make-and-model", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceMakeAndModel = item.value;
        }

        item = FindItem("printer-location", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceLocation = item.value;
        }

        item = FindItem("printer-device-id", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceId = item.value;
        }

        item = FindItem("printer-uuid", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceUUID = item.value;
        }

        item = FindItem("printer-geo-location", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceGeoLocation = item.value;
        }

        // printer-icons may list several entries, which Get1SetOfStrings returns in response
        // order.
        item = FindItem("printer-icons", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceIcons = this.Get1SetOfStrings(item);
        }

        item = FindItem("charset-configured", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceCharacterSetConfigured = item.value;
        }

        item = FindItem("charset-supported", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceCharacterSetSupported = this.Get1SetOfStrings(item);
        }

        item = FindItem("natural-language-configured", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceNaturalLangConfigured = item.value;
        }

        item = FindItem("generated-natural-language-supported", request.AdditionalAttributes);
        if (item != null) {
            baseAttributes.DeviceNaturalLangSupported = this.Get1SetOfStrings(item);
        }

        // Always assigned. When none of the status keys are present, GetDeviceStatusInfo returns
        // an object with only default fields.
        baseAttributes.DeviceStatus = this.GetDeviceStatusInfo(request.AdditionalAttributes);
    }

    /**
     * Gets the meida collection which supports 1Set of Attributes from device like printer.
     * <p/>
     * attribute which contain all list of attributes.
     *
     * @return result the List of IPPMedia object which contains all the media attributes retrieved from printer
     */
    private ArrayList<IPPMedia> getMediaCollectionReady(ResponseAttribute attribute) {
        // Returns one IPPMedia for each collection in the set, or a one-element list when the
        // attribute is not a set.
        ArrayList<IPPMedia> result = new ArrayList<>();
        if (attribute.is1SetOf) {
            for (ResponseAttribute item : attribute.subItems) {
                IPPMedia ippMedia = this.getMediaColReady(item.subItems);
                if (item.isCollection) {
                }
                result.add(ippMedia);
            }
        } else {
            // A lone collection's sub-items are parsed directly.
            result.add(getMediaColReady(attribute.subItems));
        }
        return result;
    }

    /**
     * Gets the meida size collection  from supported list.
     * <p/>
     * attribute which contain all list of attributes.
     *
     * @return result the List of IPPMediaSize object which contains all the mediaSize attributes retrieved from printer
     */
    private ArrayList<IPPMediaSize> getMediaSizeSupported(ResponseAttribute attribute) {
        // Only 1setOf attributes produce entries; a single value returns an empty list.
        ArrayList<IPPMediaSize> result = new ArrayList<>();
        if (attribute.is1SetOf) {
            for (ResponseAttribute item : attribute.subItems) {
                IPPMediaSize mediaSize = new IPPMediaSize();
                // Entries that are not collections are still added, as an IPPMediaSize with no
                // dimensions set.
                if (item.isCollection) {
                    ResponseAttribute mediaSizeitem = FindItem("x-dimension", item.subItems);
                    if (mediaSizeitem != null) {
                        // Range values arrive as "lower,upper", so "100,200" gives xDimension 100
                        // and xDimensionRange 200.
                        if (mediaSizeitem.isRangeOfInt) {
                            String[] valueRange = mediaSizeitem.value.split(",");
                            mediaSize.xDimension = Integer.parseInt(valueRange[0]);
                            mediaSize.xDimensionRange = Integer.parseInt(valueRange[1]);
                        } else {
                            // A fixed size is a single integer stored in xDimension, leaving
                            // xDimensionRange at its default.
                            mediaSize.xDimension = Integer.parseInt(mediaSizeitem.value);
                        }
                    }
                    mediaSizeitem = FindItem("y-dimension", item.subItems);
                    if (mediaSizeitem != null) {
                        if (mediaSizeitem.isRangeOfInt) {
                            String[] valueRange = mediaSizeitem.value.split(",");
                            mediaSize.yDimension = Integer.parseInt(valueRange[0]);
                            mediaSize.yDimensionRange = Integer.parseInt(valueRange[1]);
                        } else {
                            mediaSize.yDimension = Integer.parseInt(mediaSizeitem.value);
                        }
                    }
                }
                result.add(mediaSize);
            }
        }
        return result;
    }

    /**
     * Gets the meida collection from supported list.
     * <p/>
     * attributes which contain all list of attributes.
     *
     * @return mediaCol the IPPMedia object which contains all the media attributes retrieved from printer
     */
    private IPPMedia getMediaColReady(List<ResponseAttribute> attributes) {
        // Fills an IPPMedia from the members of one media collection. Any missing member leaves
        // the matching field at its default.
        IPPMedia mediaCol = new IPPMedia();
        ResponseAttribute mediaColItem = FindItem("media-color", attributes);
        if (mediaColItem != null) {
            mediaCol.mediaColor = mediaColItem.value;
        }
        mediaColItem = FindItem("media-source", attributes);
        if (mediaColItem != null) {
            mediaCol.mediaSource = mediaColItem.value;
        }
        mediaColItem = FindItem("media-type", attributes);
        if (mediaColItem != null) {
            mediaCol.mediaType = mediaColItem.value;
        }
        mediaColItem = FindItem("media-size", attributes);
        // media-size is read only when it is a collection. Its x and y dimensions are parsed as
        // plain integers, without the range form handled in getMediaSizeSupported.
        if (mediaColItem != null && mediaColItem.isCollection) {
            IPPMediaSize mediaSize = new IPPMediaSize();
            ResponseAttribute item = FindItem("x-dimension", mediaColItem.subItems);
            if (item != null)
                mediaSize.xDimension = Integer.parseInt(item.value);
            item = FindItem("y-dimension", mediaColItem.subItems);
            if (item != null)
                mediaSize.yDimension = Integer.parseInt(item.value);
            mediaCol.mediaSize = mediaSize;
        }

        // Margins are integers, so a non-numeric value throws NumberFormatException.
        mediaColItem = FindItem("media-bottom-margin", attributes);
        if (mediaColItem != null) {
            mediaCol.bottomMargin = Integer.parseInt(mediaColItem.value);
        }

        mediaColItem = FindItem("media-top-margin", attributes);
        if (mediaColItem != null) {
            mediaCol.topMargin = Integer.parseInt(mediaColItem.value);
        }

        mediaColItem = FindItem("media-left-margin", attributes);
        if (mediaColItem != null) {
            mediaCol.leftMargin = Integer.parseInt(mediaColItem.value);
        }

        mediaColItem = FindItem("media-right-margin", attributes);
        if (mediaColItem != null) {
            mediaCol.rightMargin = Integer.parseInt(mediaColItem.value);
        }
        return mediaCol;
    }

    /**
     * Find item.
     *
     * @param source  The key string to compare with the key which we get from attribute list.
     * @param itemlst List of attributes to be compared with keys.
     * @return the ResponseAttribute which has same key based on the source value.
     */
    private ResponseAttribute FindItem(String source, List<ResponseAttribute> itemlst) {
        ResponseAttribute item;
        // A linear scan that returns the first attribute whose key equals source, so later
        // duplicates are ignored, and returns null when nothing matches. itemlst must be non-null,
        // and every key checked must be non-null for equals to be called on it.
        for (ResponseAttribute i : itemlst) {
            if (i.key.equals(source)) {
                item = i;
                return item;
            }
        }
        return null;
    }

    /**
     * Gets the 1Set of attributes values which are in form of List<String>.
     *
     * @param attrb the Response attribute object which contains 1set of strings
     * @return the 1Set of strings from attrb
     */
    private ArrayList<String> Get1SetOfStrings(ResponseAttribute attrb) {
        // For a 1setOf attribute, each sub-item's value is collected in order; otherwise the
        // result is a one-element list holding attrb.value. For example, a set of "a" and "b"
        // gives [a, b].
        ArrayList<String> strings = new ArrayList<>();
        if (attrb.is1SetOf) {
            for (ResponseAttribute item : attrb.subItems) {
                String stringVal = item.value;
                strings.add(stringVal);
            }
        } else {
            strings.add(attrb.value);
        }
        return strings;
    }

    /**
     * Gets the 1Set of attributes values which are in form of List<Integer>
     *
     * @param attrb the Response attribute object which contains 1set of integer values
     * @return the 1Set of integers from attrb
     */
    private ArrayList<Integer> Get1SetOfInteger(ResponseAttribute attrb) {
        // Same shape as Get1SetOfStrings, but each value goes through Integer.parseInt. One
        // non-numeric entry therefore throws, and no partial list is returned.
        ArrayList<Integer> integers = new ArrayList<>();
        if (attrb.is1SetOf) {
            for (ResponseAttribute item : attrb.subItems) {
                String intVal = item.value;
                integers.add(Integer.parseInt(intVal));
            }
        } else {
            integers.add(Integer.parseInt(attrb.value));
        }
        return integers;
    }

    /**
     * Gets the resolution list.
     *
     * @param attrb 1Set of Resolution attributes.
     * @return the all resolution options supports by scanner.
     */
    private ArrayList<IPPResolution> GetResolution(ResponseAttribute attrb) {
        // Each "XxY" value becomes an IPPResolution, so "200x100" gives xRes 200 and yRes 100. A
        // set gives one entry per member, and a single value gives a one-element list.
        ArrayList<IPPResolution> resolutions = new ArrayList<>();
        if (attrb.is1SetOf) {
            for (ResponseAttribute item : attrb.subItems) {
                IPPResolution resolut = new IPPResolution();
                String res = item.value;
                String[] values = res.split("x");
                resolut.xRes = Integer.parseInt(values[0]);
                resolut.yRes = Integer.parseInt(values[1]);
                resolutions.add(resolut);
            }
        } else {
            IPPResolution resolut = new IPPResolution();
            String res = attrb.value;
            String[] values = res.split("x");
            resolut.xRes = Integer.parseInt(values[0]);
            resolut.yRes = Integer.parseInt(values[1]);
            resolutions.add(resolut);
        }
        return resolutions;
    }

    /**
     * Gets the scan settings.
     *
     * @param attrb the attribute contains the Collection of Scan Settings.
     * @return the Scan settings object which contains the settings of Scanner.
     */
    private IPPScanSettings GetScanSettings(List<ResponseAttribute> attrb) {
        // Reads one input-attributes collection, splitting the resolution on "x" the same way
        // GetResolution does.
        IPPScanSettings settings = new IPPScanSettings();
        ResponseAttribute item = FindItem("input-resolution", attrb);
        if (item != null) {
            IPPResolution resolut = new IPPResolution();
            String res = item.value;
            String[] values = res.split("x");
            resolut.xRes = Integer.parseInt(values[0]);
            resolut.yRes = Integer.parseInt(values[1]);
            settings.inputResolution = resolut;
        }

        item = FindItem("input-color-mode", attrb);
        if (item != null) {
            settings.inputColorMode = item.value;
        }
        item = FindItem("input-sides", attrb);
        if (item != null) {
            settings.inputSides = item.value;
        }
        item = FindItem("input-source", attrb);
        if (item != null) {
            settings.inputSource = item.value;
        }
        return settings;
    }

    /**
     * Gets the Input attribute defaults from scanner devices.
     *
     * @param attrb the attribute which conatins list of Scanner Settings.
     * @return the input attribute defaults like resolution, colormode of scanner.
     */
    private ArrayList<IPPScanSettings> GetInputAttrDefaults(ResponseAttribute attrb) {
        // Each set member is a collection whose sub-items become one IPPScanSettings; a single
        // collection yields a one-element list.
        ArrayList<IPPScanSettings> Settings = new ArrayList<>();
        if (attrb.is1SetOf) {
            for (ResponseAttribute item : attrb.subItems) {
                IPPScanSettings settings = GetScanSettings(item.subItems);
                Settings.add(settings);
            }
        } else {
            IPPScanSettings scanSettings = GetScanSettings(attrb.subItems);
            Settings.add(scanSettings);
        }
        return Settings;
    }

    /**
     * Support of MultiDestination feature in Scanner device.
     *
     * @param attribs list of scanner features supports by scanner.
     * @return the URIReady which informs the supported features of scanner.
     */
    private IPPDestinationURIReady GetURIReady(List<ResponseAttribute> attribs) {
        // Reads one destination collection. destination-is-directory is true only for the text
        // "true", ignoring case.
        IPPDestinationURIReady uriReady = new IPPDestinationURIReady();

        ResponseAttribute item = FindItem("destination-name", attribs);
        if (item != null) {
            uriReady.DestinationName = item.value;
        }

        item = FindItem("destination-uri", attribs);
        if (item != null) {
            uriReady.DestinationURI = item.value;
        }

        item = FindItem("destination-info", attribs);
        if (item != null) {
            uriReady.DestinationInfo = item.value;
        }

        item = FindItem("destination-is-directory", attribs);
        if (item != null) {
            uriReady.DestinationIsDirectory = Boolean.parseBoolean(item.value);
        }
        return uriReady;
    }

    /**
     * Gets the destination uri ready.
     *
     * @param attrb The list of URI ready from scanner.
     * @return the destination uri ready which contains all destination URIs supports.
     */
    private ArrayList<IPPDestinationURIReady> GetDestinationURIReady(ResponseAttribute attrb) {
        // Same set-or-single handling as GetInputAttrDefaults.
        ArrayList<IPPDestinationURIReady> uriReady = new ArrayList<>();
        if (attrb.is1SetOf) {
            for (ResponseAttribute item : attrb.subItems) {
                IPPDestinationURIReady ippDestinationURIReady = GetURIReady(item.subItems);
                uriReady.add(ippDestinationURIReady);
            }
        } else {
            IPPDestinationURIReady uriReady1 = GetURIReady(attrb.subItems);
            uriReady.add(uriReady1);
        }
        return uriReady;
    }

    /**
     * Gets the status information of Device.
     *
     * @param item List of Status informations from Scanner/Printer.
     * @return the status info.
     */
    private XeroxPrinterStatus GetDeviceStatusInfo(List<ResponseAttribute> item) {
        // printer-state and queued-job-count are parsed as integers, while the state reasons may
        // be a set and become a list.
        XeroxPrinterStatus statusInfo = new XeroxPrinterStatus();
        ResponseAttribute attrItem = this.FindItem("printer-state", item);
        if (attrItem != null)
            statusInfo.DeviceState = Integer.parseInt(attrItem.value);
        attrItem = this.FindItem("printer-state-reasons", item);
        if (attrItem != null)
            statusInfo.DeviceStateReasons = this.Get1SetOfStrings(attrItem);
        attrItem = this.FindItem("printer-state-message", item);
        if (attrItem != null)
            statusInfo.DeviceStateMessage = attrItem.value;
        attrItem = this.FindItem("queued-job-count", item);
        if (attrItem != null)
            statusInfo.DeviceQueuedJobCount = Integer.parseInt(attrItem.value);
        attrItem = this.FindItem("printer-is-accepting-jobs", item);
        if (attrItem != null)
            statusInfo.DeviceIsAcceptingJobs = Boolean.parseBoolean(attrItem.value);
        return statusInfo;
    }

    /**
     * Gets the information whether the job in current state.
     *
     * @param item The list of status item which informs the current job status.
     * @return the job status info which informs the current jobs state.
     */
    private IPPJobStatus GetJobStatusInfo(List<ResponseAttribute> item) {
        // JobState keeps the raw string from the response rather than a number.
        IPPJobStatus jobStatus = new IPPJobStatus();
        ResponseAttribute attrItem;
        attrItem = this.FindItem("job-state", item);
        if (attrItem != null)
            jobStatus.JobState = attrItem.value;

        // JobStateReasons starts as an empty list, so callers get a non-null list when the device
        // sends no reasons.
        jobStatus.JobStateReasons = new ArrayList<>();
        attrItem = this.FindItem("job-state-reasons", item);
        if (attrItem != null)
            jobStatus.JobStateReasons = this.Get1SetOfStrings(attrItem);

        attrItem = this.FindItem("job-state-message", item);
        if (attrItem != null)
            jobStatus.JobStateMessage = attrItem.value;

        return jobStatus;
    }

    /**
     * Write scan document data based on the output destination directory to write scan data file. If this is given, then
     * we will store the image in the directory given by user.
     *
     * @param response The input stream to read data send by the device.
     * @param request  to get the destination address for file.
     * @return the absolute path of output file.
     */
    private String WriteScanDocData(InputStream response, IPPRequest request) {
        String outFile;
        // Uses the caller's directory when it is set and length() reports more than zero;
        // otherwise it falls back to a tmp folder under app storage.
        if (request.outputDestDirectory != null && request.outputDestDirectory.length() > 0) {
            if (!request.outputDestDirectory.exists()) {
                request.outputDestDirectory.mkdir();
            }
            // The file name is always image.jpg, so each scan written to the same directory
            // replaces the previous one.
            outFile = request.outputDestDirectory.getAbsolutePath() + "/image.jpg";
        } else {
            // The fallback folder is fixed, so every scan without a destination directory lands in
            // the same place.
            String mscannerFile = AppStorage.getStorageDirectory().getAbsolutePath() + "/tmp";
            PathWrapper path = new PathWrapper(mscannerFile);
            if (!path.exists()) {
                path.mkdir();
            }
            outFile = path.getAbsolutePath() + "/image.jpg";
        }
        FileOutputStream out = null;
        try {
            out = new FileCreator.WrappedFileOutputStream(outFile);
            // Copies in 4096-byte chunks until read returns -1. Writing exactly len bytes keeps a
            // short final read from adding stale bytes left in the buffer.
            byte[] buff = new byte[4096];
            int len;
            while ((len = response.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            // Flushing and closing inside the try means a failure to finish the file is caught and
            // reported as null.
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            // A null return makes processResponse send 1001, because a stream was present.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block closes the stream again on every path, including after an
            // exception, so the file handle is released even when copying failed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // This path is computed before writing and is returned only when the write completed.
        return outFile;
    }
}
