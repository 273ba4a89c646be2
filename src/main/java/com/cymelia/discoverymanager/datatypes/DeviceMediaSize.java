/*
 * Describes a media size by two dimensions, their ranges and a name, and moves it across Parcels.
 * Constructors that omit the ranges set them to -1, as the empty constructor does for every
 * number. Both equals methods compare only xDimension and yDimension, ignoring ranges and name.
 */
package com.cymelia.discoverymanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.AppStorage;

public class DeviceMediaSize implements Parcelable
{
	public String mediaName;
	public int xDimension;
	public int xDimensionRange;
    public int yDimension;
    public int yDimensionRange;
    

    public DeviceMediaSize()
    {
        xDimension=-1;
        yDimension=-1;
        xDimensionRange = -1;
        yDimensionRange = -1;
        mediaName = null;
    }

    /**
     * Ranges are set to -1, as in the empty constructor.
     */
    public DeviceMediaSize(int xDim, int yDim, String mName)
    {
        xDimension=xDim;
        yDimension=yDim;
        xDimensionRange = -1;
        yDimensionRange = -1;
        mediaName = mName;
    }
    public DeviceMediaSize(int xDim, int yDim,int xDimRange,int yDimRange, String mName)
    {
        xDimension=xDim;
        yDimension=yDim;
        xDimensionRange = xDimRange;
        yDimensionRange = yDimRange;
        mediaName = mName;
    }

	/////////////////////////
	// Parcelable implementation
	/////////////////////////

    public DeviceMediaSize(Parcel p_in)
    {
        this();
        readFromParcel(p_in);
    }

    /**
     * Read order must match writeToParcel: x, y, x range and y range, then the name.
     */
    private void readFromParcel(Parcel p_in)
    {
        xDimension=p_in.readInt();
        yDimension=p_in.readInt();
        xDimensionRange = p_in.readInt();
        yDimensionRange = p_in.readInt();
        mediaName = AppStorage.readString(p_in);
    }
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel p_out, int i)
	{
        p_out.writeInt(xDimension);
        p_out.writeInt(yDimension);
        p_out.writeInt(xDimensionRange);
        p_out.writeInt(yDimensionRange);
        AppStorage.writeString(p_out, mediaName);
    }
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
    {
    	   public DeviceMediaSize createFromParcel(Parcel p_in) 
    	   {
    		    return new DeviceMediaSize(p_in);
    		}
    	   
    		public DeviceMediaSize[] newArray(int size) 
    		{
    			return new DeviceMediaSize[size];
    		}
    	};

    	/**
    	 * Matches on dimensions only; for example, sizes built as (210, 297, 1, 1, "a") and (210,
    	 * 297, "b") compare equal. p_devMedia must not be null, since its fields are read
    	 * directly.
    	 */
    	public boolean equals(DeviceMediaSize p_devMedia)
    	{
    		boolean isEqual = false;
    		if(xDimension == p_devMedia.xDimension && 
    		   yDimension == p_devMedia.yDimension)
    		{
    			isEqual = true;
    		}
    		
    		return isEqual;
    	}


    	/**
    	 * Same test against raw numbers; for example, equals(210, 297) is true for a size built as
    	 * (210, 297, name).
    	 */
    	public boolean equals(int p_xDimension, int p_yDimension)
    	{
    		boolean isEqual = false;
    		if(xDimension == p_xDimension && 
    		   yDimension == p_yDimension)
    		{
    			isEqual = true;
    		}
    		
    		return isEqual;
    	}
}
