/*
 * Turns loosely typed maps of printer attributes into the typed model objects held by a single
 * XeroxPrinterInfo. Callers pass status, identity, current capabilities and default capabilities
 * through the four public setters, and each setter writes into mPrinterDetails; the setters can be
 * called in any order and more than once. Capability maps go through getPrinterCaps, which hands
 * nested maps and lists to the resolution, media and media-size helpers, so one nested structure
 * becomes a tree of DeviceResolution, DeviceMedia and DeviceMediaSize objects. Every value is
 * fetched by key and cast, so a value of the wrong runtime type raises ClassCastException.
 */
package com.cymelia.printercapability;

import com.cymelia.printercapability.supporttype.DeviceMedia;
import com.cymelia.printercapability.supporttype.DeviceMediaSize;
import com.cymelia.printercapability.supporttype.DeviceResolution;
import com.cymelia.printercapability.supporttype.XeroxPrinterCapabilities;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printercapability.supporttype.XeroxPrinterStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterCapability {

    /**
     * Every setter writes into this one object and callers read results straight from it; because
     * it is public and reassignable, replacing it discards everything earlier setters stored.
     */
    public XeroxPrinterInfo mPrinterDetails = null;

    public PrinterCapability() {
        // Created up front so the setters can assign into it without a null check.
        mPrinterDetails = new XeroxPrinterInfo();
    }

    /**
     * Builds a fresh XeroxPrinterStatus on every call, so a key missing from this map leaves that
     * field at the new object's default, not at the value from an earlier call. The map is raw, so
     * DeviceState and DeviceQueuedJobCount must hold Integer, DeviceStateReasons a List,
     * DeviceStateMessage a String and DeviceIsAcceptingJobs a Boolean, or the cast throws.
     */
    public void setPrinterStatus(Map map) {
        XeroxPrinterStatus ds = new XeroxPrinterStatus();
        if (map.containsKey("DeviceState"))
            ds.DeviceState = (Integer) map.get("DeviceState");

        if (map.containsKey("DeviceStateReasons"))
            ds.DeviceStateReasons = (List) map.get("DeviceStateReasons");

        if (map.containsKey("DeviceStateMessage"))
            ds.DeviceStateMessage = (String) map.get("DeviceStateMessage");

        if (map.containsKey("DeviceQueuedJobCount"))
            ds.DeviceQueuedJobCount = (Integer) map.get("DeviceQueuedJobCount");

        if (map.containsKey("DeviceIsAcceptingJobs"))
            ds.DeviceIsAcceptingJobs = (Boolean) map.get("DeviceIsAcceptingJobs");
        // The swap happens last, so a cast failure on any key leaves the previous status in place.
        mPrinterDetails.DeviceStatus = ds;
    }

    /**
     * Unlike setPrinterStatus, this writes into the existing mPrinterDetails field by field, so
     * keys absent from the map keep whatever an earlier call stored. A first call with only
     * PrinterName and a second with only DeviceId leave both set.
     */
    public void setPrinterInfo(Map<String, String> map) {

        if (map.containsKey("PrinterAddress"))
            mPrinterDetails.PrinterAddress = map.get("PrinterAddress");
        if (map.containsKey("PrinterName"))
            mPrinterDetails.PrinterName = map.get("PrinterName");
        if (map.containsKey("ModelNumber"))
            mPrinterDetails.ModelNumber = map.get("ModelNumber");
        if (map.containsKey("DeviceGeoLocation"))
            mPrinterDetails.DeviceGeoLocation = map.get("DeviceGeoLocation");

        if (map.containsKey("DeviceId"))
            mPrinterDetails.DeviceId = map.get("DeviceId");
        if (map.containsKey("DeviceIdInfo"))
            mPrinterDetails.DeviceIdInfo = map.get("DeviceIdInfo");


        if (map.containsKey("DeviceInfo"))
            mPrinterDetails.DeviceInfo = map.get("DeviceInfo");
        if (map.containsKey("DeviceLocation"))
            mPrinterDetails.DeviceLocation = map.get("DeviceLocation");
        if (map.containsKey("DevicePrinterDNSSDName"))
            mPrinterDetails.DevicePrinterDNSSDName = map.get("DevicePrinterDNSSDName");
        if (map.containsKey("DevicePrinterMoreInfoManufacturer"))
            mPrinterDetails.DevicePrinterMoreInfoManufacturer = map.get("DevicePrinterMoreInfoManufacturer");
    }

    /**
     * Replaces DeviceCapabilities as a whole; a null or empty map stores null and so drops any
     * capabilities set before.
     */
    public void setPrinterCaps(HashMap attrs) {
        mPrinterDetails.DeviceCapabilities = getPrinterCaps(attrs);

    }

    /**
     * Uses the same conversion as setPrinterCaps but stores the result in defaultCapabilities, so
     * current and default capabilities remain separate objects.
     */
    public void setPrinterDefaultCaps(HashMap attrs) {
        mPrinterDetails.defaultCapabilities = getPrinterCaps(attrs);

    }

    /**
     * Returns null for a null or empty map. Otherwise it returns a new object with only the keys
     * that are present copied in; absent keys keep the field initializers of
     * XeroxPrinterCapabilities, such as devCapsObtained false and DevicePrintQualityDefault 0.
     * Strings and plain lists are cast directly, while resolution, media and media-size entries
     * are nested maps passed to the helpers below.
     */
    private XeroxPrinterCapabilities getPrinterCaps(HashMap attrs) {

        XeroxPrinterCapabilities dc = null;
        if (attrs != null && attrs.size() > 0) {
            dc = new XeroxPrinterCapabilities();
            // The value is unboxed into a boolean field, so a key that is present with a null
            // value throws NullPointerException.
            if (attrs.containsKey("devCapsObtained"))
                dc.devCapsObtained = (Boolean) attrs.get("devCapsObtained");
            if (attrs.containsKey("DeviceOrientationDefault"))
                dc.DeviceOrientationDefault = (String) attrs.get("DeviceOrientationDefault");
            // The List casts are unchecked, so element types are not verified here; a list with
            // the wrong element type only fails later, where an element is read as String or
            // Integer.
            if (attrs.containsKey("DeviceOrientationSupported"))
                dc.DeviceOrientationSupported = (List<String>) attrs.get("DeviceOrientationSupported");
            if (attrs.containsKey("DevicePrintColorModeDefault"))
                dc.DevicePrintColorModeDefault = (String) attrs.get("DevicePrintColorModeDefault");
            if (attrs.containsKey("DevicePrintColorModeSupported"))
                dc.DevicePrintColorModeSupported = (List<String>) attrs.get("DevicePrintColorModeSupported");
            // A resolution entry is a map with integer xRes and yRes keys, for example {xRes=600,
            // yRes=600}, which becomes DeviceResolution(600, 600).
            if (attrs.containsKey("DeviceResolutionDefault")) {
                HashMap res = (HashMap) attrs.get("DeviceResolutionDefault");
                dc.DeviceResolutionDefault = printerCapRes(res);
            }
            // A list of such maps becomes a list of DeviceResolution in the same order.
            if (attrs.containsKey("DeviceResolutionSupported")) {
                ArrayList<HashMap<String, Integer>> res = (ArrayList<HashMap<String, Integer>>) attrs.get("DeviceResolutionSupported");
                dc.DeviceResolutionSupported = printerCapsResolution(res);
            }
            // Unboxed into an int field, so a present key holding null throws
            // NullPointerException.
            if (attrs.containsKey("DevicePrintQualityDefault"))
                dc.DevicePrintQualityDefault = (Integer) attrs.get("DevicePrintQualityDefault");
            if (attrs.containsKey("DevicePrintQualitySupported"))
                dc.DevicePrintQualitySupported = (List<Integer>) attrs.get("DevicePrintQualitySupported");
            if (attrs.containsKey("DeviceSidesDefault"))
                dc.DeviceSidesDefault = (String) attrs.get("DeviceSidesDefault");
            if (attrs.containsKey("DeviceSidesSupported"))
                dc.DeviceSidesSupported = (List<String>) attrs.get("DeviceSidesSupported");
            if (attrs.containsKey("DeviceSheetCollateDefault"))
                dc.DeviceSheetCollateDefault = (String) attrs.get("DeviceSheetCollateDefault");
            if (attrs.containsKey("DeviceSheetCoolateSupported"))
                dc.DeviceSheetCoolateSupported = (List<String>) attrs.get("DeviceSheetCoolateSupported");

            // Each element is a media map converted by printerCapsMedia, and that map's mediaSize
            // entry is itself a nested size map.
            if (attrs.containsKey("DeviceMediaReady")) {
                ArrayList<HashMap> res = (ArrayList<HashMap>) attrs.get("DeviceMediaReady");
                dc.DeviceMediaReady = printerCapsMediaList(res);
            }
            if (attrs.containsKey("DeviceMediaDefault")) {
                HashMap res = (HashMap) attrs.get("DeviceMediaDefault");
                dc.DeviceMediaDefault = printerCapsMedia(res);
            }
            if (attrs.containsKey("DeviceMediaTypeSupported"))
                dc.DeviceMediaTypeSupported = (List<String>) attrs.get("DeviceMediaTypeSupported");

            if (attrs.containsKey("DeviceMediaSourceSupported"))
                dc.DeviceMediaSourceSupported = (List<String>) attrs.get("DeviceMediaSourceSupported");
            if (attrs.containsKey("DeviceMediaColorSupported"))
                dc.DeviceMediaColorSupported = (List<String>) attrs.get("DeviceMediaColorSupported");

            // These elements are bare size maps, not media maps, so they go straight to the size
            // converter.
            if (attrs.containsKey("DeviceMediaSizeSupported")) {
                ArrayList<HashMap> res = (ArrayList<HashMap>) attrs.get("DeviceMediaSizeSupported");
                dc.DeviceMediaSizeSupported = printerCapsMediaSizeList(res);
            }
            if (attrs.containsKey("DeviceMediaSupported"))
                dc.DeviceMediaSupported = (List<String>) attrs.get("DeviceMediaSupported");
            if (attrs.containsKey("DeviceFinishingsSupported"))
                dc.DeviceFinishingsSupported = (List<Integer>) attrs.get("DeviceFinishingsSupported");


        }

        return dc;
    }


    /**
     * Returns null for a null map. Both values are unboxed into the int constructor, so a map
     * without xRes or yRes throws NullPointerException rather than producing -1.
     */
    public DeviceResolution printerCapRes(HashMap<String, Integer> res) {
        DeviceResolution dr = null;
        if (res != null) {
            dr = new DeviceResolution(res.get("xRes"),
                    res.get("yRes"));
        }
        return dr;
    }

    /**
     * Returns null for null input and an empty list for an empty input list. A null element
     * becomes a null entry, because printerCapRes passes null through.
     */
    public ArrayList<DeviceResolution> printerCapsResolution(ArrayList<HashMap<String, Integer>> res) {
        ArrayList<DeviceResolution> ldr = null;
        if (res != null) {
            ldr = new ArrayList<DeviceResolution>();
            for (HashMap<String, Integer> hash : res) {
                DeviceResolution dr = printerCapRes(hash);
                ldr.add(dr);
            }
        }
        return ldr;
    }


    /**
     * Follows the same pattern: null input gives null, each element maps one to one in order, and
     * a null element stays null.
     */
    private List<DeviceMedia> printerCapsMediaList(ArrayList<HashMap> media) {
        List<DeviceMedia> ldm = null;
        if (media != null) {
            ldm = new ArrayList<DeviceMedia>();
            for (HashMap hash : media) {
                DeviceMedia dm = printerCapsMedia(hash);
                ldm.add(dm);
            }
        }
        return ldm;
    }

    /**
     * Copies only the keys that are present, so a missing margin keeps -1 from the DeviceMedia
     * constructor and readers can tell an absent margin from a zero one. For example, a map
     * holding only topMargin=5 yields topMargin 5 and -1 for the other three margins.
     */
    private DeviceMedia printerCapsMedia(HashMap media) {
        DeviceMedia dm = null;
        if (media != null) {
            dm = new DeviceMedia();
            if (media.containsKey("mediaType"))
                dm.mediaType = (String) media.get("mediaType");
            if (media.containsKey("mediaColor"))
                dm.mediaColor = (String) media.get("mediaColor");
            if (media.containsKey("mediaPrePrinted"))
                dm.mediaPrePrinted = (String) media.get("mediaPrePrinted");
            if (media.containsKey("mediaFrontCoating"))
                dm.mediaFrontCoating = (String) media.get("mediaFrontCoating");
            if (media.containsKey("mediaBackCoating"))
                dm.mediaBackCoating = (String) media.get("mediaBackCoating");
            if (media.containsKey("mediaRecycled"))
                dm.mediaRecycled = (String) media.get("mediaRecycled");
            if (media.containsKey("mediaSource"))
                dm.mediaSource = (String) media.get("mediaSource");
            // If the nested size map is null, mediaSize stays null.
            if (media.containsKey("mediaSize")) {
                HashMap ds = (HashMap) media.get("mediaSize");
                dm.mediaSize = printerCapsMediaSize(ds);
            }

            // Margins are unboxed into int fields, so a present key holding null throws
            // NullPointerException.
            if (media.containsKey("bottomMargin"))
                dm.bottomMargin = (Integer) media.get("bottomMargin");

            if (media.containsKey("topMargin"))
                dm.topMargin = (Integer) media.get("topMargin");

            if (media.containsKey("leftMargin"))
                dm.leftMargin = (Integer) media.get("leftMargin");

            if (media.containsKey("rightMargin"))
                dm.rightMargin = (Integer) media.get("rightMargin");
        }
        return dm;
    }

    /**
     * Null input gives null output, and element order is kept.
     */
    private List<DeviceMediaSize> printerCapsMediaSizeList(ArrayList<HashMap> media) {
        List<DeviceMediaSize> ldms = null;
        if (media != null) {
            ldms = new ArrayList<DeviceMediaSize>();
            for (HashMap hash : media) {
                DeviceMediaSize dms = printerCapsMediaSize(hash);
                ldms.add(dms);
            }
        }
        return ldms;
    }

    /**
     * Dimensions that are not given stay at -1 from the no-argument constructor. A map with only
     * xDimension=100 and yDimension=200 yields ranges of -1 and a null mediaName.
     */
    private DeviceMediaSize printerCapsMediaSize(HashMap dms){
        DeviceMediaSize ms = null;
        if(dms != null){
            ms = new DeviceMediaSize();
            if(dms.containsKey("xDimension"))
                ms.xDimension = (Integer) dms.get("xDimension");
            if(dms.containsKey("yDimension"))
                ms.yDimension = (Integer) dms.get("yDimension");
            if(dms.containsKey("xDimensionRange"))
                ms.xDimensionRange = (Integer) dms.get("xDimensionRange");
            if(dms.containsKey("yDimensionRange"))
                ms.yDimensionRange = (Integer) dms.get("yDimensionRange");
            if(dms.containsKey("mediaName"))
                ms.mediaName = (String) dms.get("mediaName");
        }
        return ms;
    }
}
