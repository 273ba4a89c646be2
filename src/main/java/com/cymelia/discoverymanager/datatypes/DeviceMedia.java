/*
 * Holds one media entry (type, color, preprinting, coatings, recycled flag, source, size and four
 * margins) and moves it across Android Parcels. The parcel constructor and writeToParcel handle
 * the same fields in the same order: the seven strings, then the nested size, then bottom, top,
 * left and right margins. A new field must go in at the same place in both.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

public class DeviceMedia implements Parcelable
{
    public String mediaType;
    public String mediaColor;
	public String mediaPrePrinted;
	public String mediaFrontCoating;
	public String mediaBackCoating;
	public String mediaRecycled;
	public String mediaSource;
	public DeviceMediaSize mediaSize;
	public int bottomMargin;
	public int topMargin;
	public int leftMargin;
	public int rightMargin;


	/**
	 * Margins start at -1 rather than 0, while the strings and mediaSize start null.
	 */
	public DeviceMedia()
	{ 
		bottomMargin=-1;
		topMargin=-1;
		leftMargin=-1;
		rightMargin=-1;
	}

	///////////////////////////
	// Parcel implementation //
	///////////////////////////
	public DeviceMedia(Parcel in)
	{
		// Defaults are set first and then overwritten by what the parcel holds.
		this();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel p_in) 
	{
    	mediaType 	=	AppStorage.readString(p_in);
    	mediaColor 	=	AppStorage.readString(p_in);
		mediaPrePrinted	=	AppStorage.readString(p_in);
		mediaFrontCoating = AppStorage.readString(p_in);
		mediaBackCoating = AppStorage.readString(p_in);
		mediaRecycled =	AppStorage.readString(p_in);
		mediaSource	=	AppStorage.readString(p_in);	
		// Read with DeviceMediaSize's class loader so that the nested object can be rebuilt.
		mediaSize	= 	(DeviceMediaSize) FPIntent.readParcelable(p_in, DeviceMediaSize.class.getClassLoader());
    	bottomMargin=p_in.readInt();
    	topMargin=p_in.readInt();
    	leftMargin=p_in.readInt();
    	rightMargin=p_in.readInt();
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * The flags value i is passed on only to the nested size.
	 */
	public void writeToParcel(Parcel p_out, int i)
	{
		AppStorage.writeString(p_out, mediaType);
		AppStorage.writeString(p_out, mediaColor);
		AppStorage.writeString(p_out, mediaPrePrinted);
		AppStorage.writeString(p_out,mediaFrontCoating);
		AppStorage.writeString(p_out,mediaBackCoating);
		AppStorage.writeString(p_out, mediaRecycled);
		AppStorage.writeString(p_out, mediaSource);
		FPIntent.writeParcelable(p_out, mediaSize, i);
		p_out.writeInt(bottomMargin);
		p_out.writeInt(topMargin);
		p_out.writeInt(leftMargin);
		p_out.writeInt(rightMargin);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public DeviceMedia createFromParcel(Parcel p_in) 
		{
			return new DeviceMedia(p_in);
		}
		
		public DeviceMedia[] newArray(int size) 
		{
			return new DeviceMedia[size];
		}
	};
}
