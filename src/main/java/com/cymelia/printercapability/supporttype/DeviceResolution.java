/*
 * Parcelable pair of horizontal and vertical resolution values, each -1 when unset, written and
 * read as two ints in x-then-y order.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceResolution implements Parcelable {

    public int yRes;
    public int xRes;

    public DeviceResolution(){
        xRes = yRes = -1;
    }
    /**
     * Arguments come x first, which is how printerCapRes passes xRes and yRes.
     */
    public DeviceResolution(int x, int y){
        yRes = y;
        xRes = x;
    }

    public DeviceResolution(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * The read order x then y must mirror writeToParcel, even though the fields are declared y
     * first.
     */
    private void readFromParcel(Parcel in){
        xRes = in.readInt();
        yRes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(xRes);
        parcel.writeInt(yRes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public DeviceResolution createFromParcel(Parcel in) {
            return new DeviceResolution(in);
        }

        public DeviceResolution[] newArray(int size) {
            return new DeviceResolution[size];
        }
    };
}
