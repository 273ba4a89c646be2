/*
 * Lists media-type keyword strings for IPPMedia.mediaType and for matching entries in
 * IPPPrinterInformation.DeviceMediaTypeSupported.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPMediaTypeCodes {

    public static final String IPP_MEDIA_TYPE_STATIONERY = "stationery";
    public static final String IPP_MEDIA_TYPE_TRANSPARENCY = "transparency";
    /**
     * envelope has two narrower variants, envelope-plain and envelope-window; a device may report
     * any of the three, so a check for envelope alone misses the others.
     */
    public static final String IPP_MEDIA_TYPE_ENVELOPE = "envelope";
    public static final String IPP_MEDIA_TYPE_ENVELOPE_PLAIN = "envelope-plain";
    public static final String IPP_MEDIA_TYPE_ENVELOPE_WINDOW = "envelope-window";
    /**
     * continuous likewise comes with separate -long and -short variants.
     */
    public static final String IPP_MEDIA_TYPE_CONTINUOUS = "continuous";
    public static final String IPP_MEDIA_TYPE_CONTINUOUS_LONG = "continuous-long";
    public static final String IPP_MEDIA_TYPE_CONTINUOUS_SHORT = "continuous-short";
    /**
     * Tab stock appears as a general kind plus pre-cut and full-cut forms, each its own keyword.
     */
    public static final String IPP_MEDIA_TYPE_TAB_STOCK = "tab-stock";
    public static final String IPP_MEDIA_TYPE_PRE_CUT_TABS = "pre-cut-tabs";
    public static final String IPP_MEDIA_TYPE_FULL_CUT_TABS = "full-cut-tabs";
    public static final String IPP_MEDIA_TYPE_MULTI_PART_FORM = "multi-part-form";
    public static final String IPP_MEDIA_TYPE_LABELS = "labels";
    public static final String IPP_MEDIA_TYPE_MULTI_LAYER = "multi-layer";
    /**
     * screen and screen-paged are separate keywords that must be matched separately.
     */
    public static final String IPP_MEDIA_TYPE_SCREEN = "screen";
    public static final String IPP_MEDIA_TYPE_CARDSTOCK = "cardstock";
    public static final String IPP_MEDIA_TYPE_SCREEN_PAGED = "screen-paged";
    public static final String IPP_MEDIA_TYPE_PHOTOGRAPHIC = "photographic";
}
