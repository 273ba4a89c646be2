/*
 * Holds a medium's x and y dimensions, optional x and y ranges and a name, with -1 for any number
 * not given. It is rebuilt from a Parcel in the order writeToParcel writes it, and its equals
 * overloads compare the dimensions only.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.AppStorage;

public class DeviceMediaSize implements Parcelable {

    public int xDimension;
    public int yDimension;
    public int xDimensionRange;
    public int yDimensionRange;
    public String mediaName;

    public DeviceMediaSize(){
        // -1 means not set; the three-argument constructor uses the same value for the two ranges.
        xDimension = yDimension = xDimensionRange= yDimensionRange = -1;
        mediaName = null;
    }

    public DeviceMediaSize(int x, int y, String mediaName){
        xDimension = x;
        yDimension = y;
        xDimensionRange = yDimensionRange= -1;
        this.mediaName = mediaName;
    }

    public DeviceMediaSize(int x, int y, int xRange, int yRange, String mediaName){
        xDimension = x;
        yDimension = y;
        xDimensionRange = xRange;
        yDimensionRange = yRange;
        this.mediaName = mediaName;
    }

    /**
     * Defaults are set first, then readFromParcel overwrites every field.
     */
    public DeviceMediaSize(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * The order must match writeToParcel: four ints, then the name.
     */
    private void readFromParcel(Parcel in){
        xDimension = in.readInt();
        yDimension = in.readInt();
        xDimensionRange = in.readInt();
        yDimensionRange = in.readInt();
        mediaName = AppStorage.readString(in);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(xDimension);
        parcel.writeInt(yDimension);
        parcel.writeInt(xDimensionRange);
        parcel.writeInt(yDimensionRange);
        AppStorage.writeString(parcel, mediaName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public DeviceMediaSize createFromParcel(Parcel in) {
            return new DeviceMediaSize(in);
        }

        public DeviceMediaSize[] newArray(int size) {
            return new DeviceMediaSize[size];
        }
    };

    /**
     * Compares only xDimension and yDimension, so two 100 by 200 sizes with different names or
     * ranges count as equal. input must not be null, or the field access throws.
     */
    public boolean equals(DeviceMediaSize input){
        boolean res = false;
        if(xDimension == input.xDimension && yDimension == input.yDimension){
            res = true;
        }
        return res;
    }

    /**
     * Matches against raw dimensions: equals(100, 200) is true for a size built with x 100 and y
     * 200, whatever its ranges or name.
     */
    public boolean equals(int x, int y){
        boolean res = false;
        if(xDimension == x && yDimension == y){
            res = true;
        }
        return res;
    }
}
