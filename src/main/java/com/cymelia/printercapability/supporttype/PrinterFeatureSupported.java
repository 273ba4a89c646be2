/*
 * Answers per-model feature questions from fixed lists of model numbers that lack a feature. Each
 * xcpt method treats a non-empty id that is not in its list as supported. The lists are filled
 * once in the constructor, and nothing in this class changes them afterwards.
 */
package com.cymelia.printercapability.supporttype;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PrinterFeatureSupported {

    private List<String> mOrientationNotSupportedList;
    private List<String> mMediaColNotSupportedList;
    private List<String> mMediaColorNotSupportedList;

    public static final String Adder_8580 = "8580";
    public static final String Adder_8880 = "8880";
    public static final String Provence_3610 = "3610";
    public static final String Provence_3615 = "3615";
    public static final String Citara_4265 = "4265";
    public static final String Bridgetown_6600 = "6600";
    public static final String Bridgetown_6605 = "6605";

    /**
     * 4265 is in both the orientation and the media-col lists, while 8580 and 8880 are only in the
     * media-color list.
     */
    public PrinterFeatureSupported(){
        mOrientationNotSupportedList = new ArrayList<String>();
        mMediaColorNotSupportedList = new ArrayList<String>();
        mMediaColNotSupportedList = new ArrayList<String>();

        mOrientationNotSupportedList.add(Citara_4265);

        mMediaColorNotSupportedList.add(Adder_8580); // of  Adder
        mMediaColorNotSupportedList.add(Adder_8880);

        mMediaColNotSupportedList.add(Provence_3610);  // of  Provence
        mMediaColNotSupportedList.add(Provence_3615);
        mMediaColNotSupportedList.add(Bridgetown_6600);  //  Bridgetown
        mMediaColNotSupportedList.add(Bridgetown_6605);
        mMediaColNotSupportedList.add(Citara_4265);    //  Citara
    }

    // An empty or missing device id counts as not supported.
    public boolean xcptOrientationSupported(String deviceId) {
        // Starts from whether the id is non-empty and clears the flag on a list match. contains is
        // case-sensitive, so only an exact string matches: "4265" gives false, "9999" gives true
        // and null gives false.
        boolean isSupported = nullCheck(deviceId);
        if (nullCheck(deviceId)) {
            if (mOrientationNotSupportedList.contains(deviceId)) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    /**
     * Lists 3610, 3615, 6600, 6605 and 4265, so "6600" gives false here.
     */
    public boolean xcptMediaColSupported(String deviceId){
        boolean isSupported = nullCheck(deviceId);
        if(nullCheck(deviceId)) {
            if (mMediaColNotSupportedList.contains(deviceId)) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    /**
     * "8580" gives false, but "4265" gives true, because that id is only in the other two lists.
     */
    public boolean xcptMediaColorSupported(String deviceId){
        boolean isSupported = nullCheck(deviceId);
        if(nullCheck(deviceId)) {
            if (mMediaColorNotSupportedList.contains(deviceId)) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    /**
     * Unlike the list lookups, this comparison ignores case; a null or empty id gives false.
     */
    public boolean isCitara(String deviceId) {
        boolean res = false;
        if (nullCheck(deviceId)) {
            if (deviceId.equalsIgnoreCase(Citara_4265)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * True only for non-null, non-empty text, as decided by TextUtils.isEmpty.
     */
    private boolean nullCheck(String deviceId){
        boolean ic = false;
        if(!TextUtils.isEmpty(deviceId)){
            ic = true;
        }
        return ic;
    }
}
