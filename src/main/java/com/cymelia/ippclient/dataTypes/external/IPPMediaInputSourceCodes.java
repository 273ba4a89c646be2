/*
 * Lists the input-source keyword strings for IPPMedia.mediaSource and for matching entries in
 * IPPPrinterInformation.DeviceMediaSourceSupported.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPMediaInputSourceCodes {

    /**
     * auto, main and manual are general choices, while the rest name a tray by its position or its
     * number.
     */
    public static final String IPP_MEDIA_SOURCE_AUTO = "auto";
    public static final String IPP_MEDIA_SOURCE_MAIN = "main";
    public static final String IPP_MEDIA_SOURCE_MANUAL = "manual";
    public static final String IPP_MEDIA_SOURCE_TOP = "top";
    public static final String IPP_MEDIA_SOURCE_MIDDLE = "middle";
    public static final String IPP_MEDIA_SOURCE_BOTTOM = "bottom";
    public static final String IPP_MEDIA_SOURCE_REAR = "rear";
    public static final String IPP_MEDIA_SOURCE_LARGE_CAPACITY = "large-capacity";
    public static final String IPP_MEDIA_SOURCE_CENTER = "center";
    /**
     * Numbered trays run only from tray-1 to tray-8, so a device that reports a higher tray number
     * has no constant here and needs its raw string.
     */
    public static final String IPP_MEDIA_SOURCE_TRAY_1 = "tray-1";
    public static final String IPP_MEDIA_SOURCE_TRAY_2 = "tray-2";
    public static final String IPP_MEDIA_SOURCE_TRAY_3 = "tray-3";
    public static final String IPP_MEDIA_SOURCE_TRAY_4 = "tray-4";
    public static final String IPP_MEDIA_SOURCE_TRAY_5 = "tray-5";
    public static final String IPP_MEDIA_SOURCE_TRAY_6 = "tray-6";
    public static final String IPP_MEDIA_SOURCE_TRAY_7 = "tray-7";
    public static final String IPP_MEDIA_SOURCE_TRAY_8 = "tray-8";
}
