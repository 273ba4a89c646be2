/*
 * Parcelable bundle of a printer's supported and default settings: orientation, color mode,
 * resolution, quality, sides, collation, media and finishings. readFromParcel reads fields in
 * exactly the order writeToParcel writes them, mixing AppStorage strings, FPIntent parcelables, a
 * raw int and Parcel lists, so a field that is added or reordered must change in both methods.
 * PrinterCapability fills one instance per capability map and sets only the fields whose keys are
 * present.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

import java.util.List;

public class XeroxPrinterCapabilities implements Parcelable {

    /**
     * These initializers, false and 0, are what callers see when the source map has no
     * devCapsObtained or DevicePrintQualityDefault key.
     */
    public boolean devCapsObtained = false;
    public String DeviceOrientationDefault;
    public List<String> DeviceOrientationSupported;
    public String DevicePrintColorModeDefault;
    public List<String> DevicePrintColorModeSupported;
    public DeviceResolution DeviceResolutionDefault;
    public List<DeviceResolution> DeviceResolutionSupported;
    public int DevicePrintQualityDefault = 0;
    public List<Integer> DevicePrintQualitySupported;
    public String DeviceSidesDefault;
    public List<String> DeviceSidesSupported;
    public String DeviceSheetCollateDefault;
    public List<String> DeviceSheetCoolateSupported;
    public List<DeviceMedia> DeviceMediaReady;
    public DeviceMedia DeviceMediaDefault;
    public List<String> DeviceMediaTypeSupported;
    public List<String> DeviceMediaSourceSupported;
    public List<String> DeviceMediaColorSupported;
    public List<DeviceMediaSize> DeviceMediaSizeSupported;
    public List<String> DeviceMediaSupported;
    public List<Integer> DeviceFinishingsSupported;

    public XeroxPrinterCapabilities() {

    }

    public XeroxPrinterCapabilities(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        DeviceOrientationDefault = AppStorage.readString(in);
        // Lists of strings or integers are read with a null class loader because those types need
        // no application loader. Lists of DeviceResolution, DeviceMedia or DeviceMediaSize pass
        // that class's loader so their elements can be recreated.
        DeviceOrientationSupported = in.readArrayList(null);
        DevicePrintColorModeDefault = AppStorage.readString(in);
        DevicePrintColorModeSupported = in.readArrayList(null);
        DeviceResolutionDefault = (DeviceResolution) FPIntent.readParcelable(in, DeviceResolution.class.getClassLoader());
        DeviceResolutionSupported = in.readArrayList(DeviceResolution.class.getClassLoader());
        // This is the only field moved as a raw int; it sits between the resolution list and the
        // quality list in both methods.
        DevicePrintQualityDefault = in.readInt();
        DevicePrintQualitySupported = in.readArrayList(null);
        DeviceSidesDefault = AppStorage.readString(in);
        DeviceSidesSupported = in.readArrayList(null);
        DeviceSheetCollateDefault = AppStorage.readString(in);
        DeviceSheetCoolateSupported = in.readArrayList(null);
        DeviceMediaReady = in.readArrayList(DeviceMedia.class.getClassLoader());
        DeviceMediaDefault = (DeviceMedia) FPIntent.readParcelable(in, DeviceMedia.class.getClassLoader());
        DeviceMediaTypeSupported = in.readArrayList(null);
        DeviceMediaSourceSupported = in.readArrayList(null);
        DeviceMediaColorSupported = in.readArrayList(null);
        DeviceMediaSizeSupported = in.readArrayList(DeviceMediaSize.class.getClassLoader());
        DeviceMediaSupported = in.readArrayList(null);
        DeviceFinishingsSupported = in.readArrayList(null);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        AppStorage.writeString(parcel, DeviceOrientationDefault);
        // writeList writes each element by its runtime type, so Parcelable entries such as
        // DeviceResolution are written with their class name and later rebuilt through their
        // CREATOR.
        parcel.writeList(DeviceOrientationSupported);
        AppStorage.writeString(parcel, DevicePrintColorModeDefault);
        parcel.writeList(DevicePrintColorModeSupported);
        FPIntent.writeParcelable(parcel, DeviceResolutionDefault, i);
        parcel.writeList(DeviceResolutionSupported);
        parcel.writeInt(DevicePrintQualityDefault);
        parcel.writeList(DevicePrintQualitySupported);
        AppStorage.writeString(parcel, DeviceSidesDefault);
        parcel.writeList(DeviceSidesSupported);
        AppStorage.writeString(parcel, DeviceSheetCollateDefault);
        parcel.writeList(DeviceSheetCoolateSupported);
        parcel.writeList(DeviceMediaReady);
        FPIntent.writeParcelable(parcel, DeviceMediaDefault, i);
        parcel.writeList(DeviceMediaTypeSupported);
        parcel.writeList(DeviceMediaSourceSupported);
        parcel.writeList(DeviceMediaColorSupported);
        parcel.writeList(DeviceMediaSizeSupported);
        parcel.writeList(DeviceMediaSupported);
        parcel.writeList(DeviceFinishingsSupported);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this by the name CREATOR when it reads an instance from a Parcel as a
     * Parcelable.
     */
    public static final Creator CREATOR = new Creator() {
        public XeroxPrinterCapabilities createFromParcel(Parcel in) {
            return new XeroxPrinterCapabilities(in);
        }

        public XeroxPrinterCapabilities[] newArray(int size) {
            return new XeroxPrinterCapabilities[size];
        }
    };
}
