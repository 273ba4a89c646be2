/*
 * Holds a horizontal and a vertical resolution, both -1 when built empty. It writes them to a
 * Parcel as xRes then yRes, the order readFromParcel expects.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceResolution implements Parcelable
{
    public int xRes;
    public int yRes;

    public DeviceResolution()
    {
        yRes=-1;
        xRes=-1;
    }

    public DeviceResolution(int x, int y)
    {
        yRes=y;
        xRes=x;
    }

    // Parcelable
	public DeviceResolution(Parcel in) 
	{
		this();
		readFromParcel(in);
	}

	/**
	 * These reads overwrite the -1 defaults set by this().
	 */
	private void readFromParcel(Parcel in) 
	{
        xRes=in.readInt();
        yRes=in.readInt();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int i)
	{
		out.writeInt(xRes);
		out.writeInt(yRes);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public DeviceResolution createFromParcel(Parcel in) 
		{
			return new DeviceResolution(in);
		}

		public DeviceResolution[] newArray(int size) 
		{
			return new DeviceResolution[size];
		}
	};

}
