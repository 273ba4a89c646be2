/*
 * Holds a printer's state, state reasons, message, queued job count and job-acceptance flag. It
 * moves them across Parcels in the order state, reasons, message, count, flag. The flag travels as
 * text: writeToParcel writes String.valueOf of the Boolean, and readFromParcel parses it back.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.AppStorage;

import java.util.List;

public class XeroxPrinterStatus implements Parcelable 
{

	// printer status attributes
	public Boolean DeviceIsAcceptingJobs;
	public int DeviceQueuedJobCount;
	public String DeviceStateMessage;
	public int DeviceState;
	public List<String> DeviceStateReasons;

	public XeroxPrinterStatus()
	{

	}

	public XeroxPrinterStatus(Parcel in) 
	{
		this();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) 
	{
		DeviceState=in.readInt();
		DeviceStateReasons = in.readArrayList(null);
		DeviceStateMessage = AppStorage.readString(in);
		DeviceQueuedJobCount= in.readInt();
		// Boolean.parseBoolean gives true only for "true" in any case, so a null flag, written as
		// "null", reads back as false, as does any other text.
		DeviceIsAcceptingJobs = Boolean.parseBoolean(AppStorage.readString(in));
	}

	public int describeContents() 
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int i) 
	{
		out.writeInt(DeviceState);
		out.writeList(DeviceStateReasons);
		AppStorage.writeString(out, DeviceStateMessage);
		out.writeInt(DeviceQueuedJobCount);
		AppStorage.writeString(out, String.valueOf(DeviceIsAcceptingJobs));
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public XeroxPrinterStatus createFromParcel(Parcel in) 
		{
			return new XeroxPrinterStatus(in);
		}

		public XeroxPrinterStatus[] newArray(int size) 
		{
			return new XeroxPrinterStatus[size];
		}
	};
}
