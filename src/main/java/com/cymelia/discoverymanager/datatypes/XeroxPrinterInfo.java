/*
 * Carries one discovered printer (name, address, model, identity and location strings,
 * capabilities and status) and moves it across Parcels. The plain constructor gives it empty
 * capability and status objects, while the parcel constructor takes both from the parcel.
 * ServiceName, port, ResourcePath, defaultCapabilities and the status-update flag are not
 * parcelled, so after a round trip they hold their defaults: null, 0 or false.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

/**
 * Container for a discovered printer: name, address, model,
 * device identification strings, capabilities and status.
 */
public class XeroxPrinterInfo implements Parcelable 
{

	public String PrinterName;
	public String PrinterAddress;
	public String ModelNumber;
	public String DevicePrinterDNSSDName;

	public String DeviceIdInfo;

	public String ServiceName;
	public int port;
	public String ResourcePath;
	public String DeviceMakeAndModel;
	public String DevicePrinterMoreInfoManufacturer;

	public String DeviceId;
	public String DeviceInfo;
	public String DeviceLocation;
	public String DeviceGeoLocation;
    /**
     * Read through ShouldStatusCallback; because it is not parcelled, a copy built from a parcel
     * has false.
     */
    private Boolean updateStatus=false;

	public XeroxPrinterCapabilities DeviceCapabilities;
	public XeroxPrinterStatus DeviceStatus;
	public XeroxPrinterCapabilities defaultCapabilities;

	public void SetStatusUpdate(Boolean shouldUpdate)
	{
	    updateStatus=shouldUpdate;
	}

	public Boolean ShouldStatusCallback()
	{
	    return(updateStatus);
	}

	public XeroxPrinterInfo() 
	{
		DeviceCapabilities= new XeroxPrinterCapabilities();
		DeviceStatus=new XeroxPrinterStatus();
	}

	///////////////////////////
	// Parcel implementation //
	///////////////////////////
	public XeroxPrinterInfo(Parcel in) 
	{
		// this() is not called, so DeviceCapabilities and DeviceStatus are set only by what the
		// parcel yields.
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) 
	{
		PrinterName = AppStorage.readString(in);        
		PrinterAddress = AppStorage.readString(in);
		ModelNumber = AppStorage.readString(in);

		// The nested objects sit between the model and the identity strings, the same position
		// writeToParcel uses.
		DeviceCapabilities = (XeroxPrinterCapabilities) FPIntent.readParcelable(in, XeroxPrinterCapabilities.class.getClassLoader()); 
		DeviceStatus = (XeroxPrinterStatus) FPIntent.readParcelable(in, XeroxPrinterStatus.class.getClassLoader());

		// DeviceMakeAndModel is read before DeviceInfo, unlike the declaration order; only the
		// match with writeToParcel matters.
		DeviceIdInfo = AppStorage.readString(in);
		DeviceId = AppStorage.readString(in);
		DeviceMakeAndModel = AppStorage.readString(in);
		DeviceInfo = AppStorage.readString(in);
		DeviceLocation = AppStorage.readString(in);
		DeviceGeoLocation = AppStorage.readString(in);
		DevicePrinterMoreInfoManufacturer = AppStorage.readString(in);
		DevicePrinterDNSSDName = AppStorage.readString(in);
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int i) 
	{
		AppStorage.writeString(out, PrinterName);
		AppStorage.writeString(out, PrinterAddress);
		AppStorage.writeString(out, ModelNumber);

		FPIntent.writeParcelable(out, DeviceCapabilities, i);
		FPIntent.writeParcelable(out, DeviceStatus, i);

		AppStorage.writeString(out, DeviceIdInfo);
		AppStorage.writeString(out, DeviceId);
		AppStorage.writeString(out, DeviceMakeAndModel);
		AppStorage.writeString(out, DeviceInfo);
		AppStorage.writeString(out, DeviceLocation);
		AppStorage.writeString(out, DeviceGeoLocation);
		AppStorage.writeString(out, DevicePrinterMoreInfoManufacturer);
		AppStorage.writeString(out, DevicePrinterDNSSDName);

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public XeroxPrinterInfo createFromParcel(Parcel in) 
		{
			return new XeroxPrinterInfo(in);
		}

		public XeroxPrinterInfo[] newArray(int size) 
		{
			return new XeroxPrinterInfo[size];
		}
	};
}
