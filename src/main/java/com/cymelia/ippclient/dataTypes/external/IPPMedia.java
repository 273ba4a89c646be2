/*
 * Describes one kind of media as an IPPMediaSize plus string attributes and four margins.
 */
package com.cymelia.ippclient.dataTypes.external;

public class IPPMedia {

    public IPPMediaSize mediaSize;
    public String mediaColor;
    public String mediaFrontCoating;
    public String mediaBackCoating;
    public String mediaType;
    public String mediaSource;
    public String mediaRecycled;
    public String mediaPrePrinted;
    /**
     * Margins start at -1 so that an unset margin differs from a real margin of 0.
     */
    public int bottomMargin = -1;
    public int topMargin = -1;
    public int leftMargin = -1;
    public int rightMargin = -1;
}
