/*
 * Collects a printer's capabilities and carries them across Parcels. Orientation, color mode,
 * resolution, quality, sides and collation each come as a default plus a supported list; ready and
 * default media, media lists, finishings and output formats are kept too. readFromParcel and
 * writeToParcel must handle the fields in exactly the same order, and that order differs from the
 * declaration order: DeviceFinishingsSupported travels after the media size list.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

import java.util.List;

public class  XeroxPrinterCapabilities implements Parcelable 
{

	/**
	 * Not written to the parcel, so a copy rebuilt from a parcel has false here.
	 */
	public boolean devCapsObtained = false;


	public String DeviceOrientationDefault;
	public List<String> DeviceOrientationSupported;
	public String DevicePrintColorModeDefault;
	public List<String> DevicePrintColorModeSupported;
	public DeviceResolution DeviceResolutionDefault;
	public List<DeviceResolution> DeviceResolutionSupported;
	/**
	 * Starts at 0, while the other defaults start null.
	 */
	public int DevicePrintQualityDefault=0;
	public List<Integer> DevicePrintQualitySupported;
	public String DeviceSidesDefault;
	public List<String> DeviceSidesSupported;
	public String DeviceSheetCollateDefault;
	public List<String> DeviceSheetCoolateSupported;
	public List<Integer> DeviceFinishingsSupported;
	public List<DeviceMedia> DeviceMediaReady;
	public DeviceMedia DeviceMediaDefault;

	//media capabilities

	public List<String> DeviceMediaTypeSupported;
	public List<String> DeviceMediaSourceSupported;
	public List<String> DeviceMediaColorSupported;
	public List<DeviceMediaSize> DeviceMediaSizeSupported;
	public List<String> DeviceOutputDocumentFormatSupported;
	public List<String> DeviceMediaSupported;

	///////////////////////////////////////////
	// Parcelable Constructors and Overrides //
	///////////////////////////////////////////

	public XeroxPrinterCapabilities(Parcel in)
	{
		this();
		readFromParcel(in);
	}

	/**
	 * All lists and objects stay null until assigned; under Android's Parcel rules a null list
	 * written with writeList reads back as null.
	 */
	public XeroxPrinterCapabilities(){}

	public int describeContents()
	{
		return 0;
	}

	private void readFromParcel(Parcel in)
    {

        DeviceOrientationDefault = 		AppStorage.readString(in);
        // Lists of strings or integers are read with a null class loader; lists of
        // DeviceResolution, DeviceMedia and DeviceMediaSize pass their own class loader so the
        // elements can be rebuilt.
        DeviceOrientationSupported = in.readArrayList(null);
        
        DevicePrintColorModeDefault =	AppStorage.readString(in);
        DevicePrintColorModeSupported = in.readArrayList(null);

        DeviceResolutionDefault = 		(DeviceResolution) FPIntent.readParcelable(in, DeviceResolution.class.getClassLoader());
        DeviceResolutionSupported = in.readArrayList(DeviceResolution.class.getClassLoader());

        DevicePrintQualityDefault=in.readInt();
        DevicePrintQualitySupported = in.readArrayList(null);

        DeviceSidesDefault=AppStorage.readString(in);
        DeviceSidesSupported = in.readArrayList(null);

        DeviceSheetCollateDefault=AppStorage.readString(in);
        DeviceSheetCoolateSupported = in.readArrayList(null);

        // Ready media, then default media, come before the media capability lists, matching the
        // write order.
        DeviceMediaReady = in.readArrayList(DeviceMedia.class.getClassLoader());
        DeviceMediaDefault = 			(DeviceMedia) FPIntent.readParcelable(in, DeviceMedia.class.getClassLoader());

        DeviceMediaTypeSupported = in.readArrayList(null);
        DeviceMediaSourceSupported = in.readArrayList(null);
        DeviceMediaColorSupported = in.readArrayList(null);
        DeviceMediaSizeSupported = in.readArrayList(DeviceMediaSize.class.getClassLoader());
        // Read here, after the size list, because writeToParcel writes it in that position.
        DeviceFinishingsSupported = in.readArrayList(null);
        DeviceOutputDocumentFormatSupported = in.readArrayList(null);
        DeviceMediaSupported = in.readArrayList(null);
    }

	public void writeToParcel(Parcel out, int i)
	{
		AppStorage.writeString(out, DeviceOrientationDefault);
		out.writeList(DeviceOrientationSupported);

		AppStorage.writeString(out, DevicePrintColorModeDefault);
		out.writeList(DevicePrintColorModeSupported);

		// The flags value i reaches only the nested single objects; writeList takes no flags.
		FPIntent.writeParcelable(out, DeviceResolutionDefault, i);
		out.writeList(DeviceResolutionSupported);

		out.writeInt(DevicePrintQualityDefault);
		out.writeList(DevicePrintQualitySupported);

        AppStorage.writeString(out, DeviceSidesDefault);
		out.writeList(DeviceSidesSupported);

        AppStorage.writeString(out, DeviceSheetCollateDefault);
		out.writeList(DeviceSheetCoolateSupported);

		out.writeList(DeviceMediaReady);
		FPIntent.writeParcelable(out, DeviceMediaDefault, i);

		out.writeList(DeviceMediaTypeSupported);
		out.writeList(DeviceMediaSourceSupported);
		out.writeList(DeviceMediaColorSupported);
		out.writeList(DeviceMediaSizeSupported);
		out.writeList(DeviceFinishingsSupported);
		out.writeList(DeviceOutputDocumentFormatSupported);
		out.writeList(DeviceMediaSupported);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public XeroxPrinterCapabilities createFromParcel(Parcel in) 
		{
			return new XeroxPrinterCapabilities(in);
		}

		public XeroxPrinterCapabilities[] newArray(int size) 
		{
			return new XeroxPrinterCapabilities[size];
		}
	};
}
