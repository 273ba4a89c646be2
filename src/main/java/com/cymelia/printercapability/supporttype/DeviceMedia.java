package com.cymelia.printercapability.supporttype;

/**
 * Plain holder for one media entry. Every field is public and filled directly by
 * PrinterCapability.
 */
public class DeviceMedia {

    public String mediaType;
    public String mediaColor;
    public String mediaSource;
    public String mediaPrePrinted;
    public String mediaBackCoating;
    public String mediaFrontCoating;
    public String mediaRecycled;
    public DeviceMediaSize mediaSize;
    public int bottomMargin;
    public int topMargin;
    public int leftMargin;
    public int rightMargin;

    /**
     * -1 marks a margin that was not given, so it can be told apart from a reported 0.
     */
    public DeviceMedia(){
        bottomMargin = topMargin = leftMargin = rightMargin = -1;
    }
}
