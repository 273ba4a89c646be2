/*
 * Parcelable description of one medium: its descriptive strings, a nested DeviceMediaSize and four
 * margins. The Parcel constructor and writeToParcel move the same fields in the same order
 * (strings through AppStorage, the size through FPIntent, margins as plain ints), so any field
 * that is added or moved must change in both, or every later field shifts.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

public class DeviceMedia implements Parcelable {

    public String mediaType;
    public String mediaColor;
    public String mediaSource;
    public String mediaPrePrinted;
    public String mediaBackCoating;
    public String mediaFrontCoating;
    public String mediaRecycled;
    public DeviceMediaSize mediaSize;
    public int bottomMargin;
    public int topMargin;
    public int leftMargin;
    public int rightMargin;

    public DeviceMedia(){
        // -1 marks a margin that was never set. The Parcel constructor runs this first and then
        // overwrites all four, so a written -1 is read back as -1.
        bottomMargin = topMargin = leftMargin = rightMargin = -1;
    }

    public DeviceMedia(Parcel in) {
        this();
        mediaType = AppStorage.readString(in);
        mediaColor = AppStorage.readString(in);
        mediaSource = AppStorage.readString(in);
        mediaPrePrinted = AppStorage.readString(in);
        mediaBackCoating = AppStorage.readString(in);
        mediaFrontCoating = AppStorage.readString(in);
        mediaRecycled = AppStorage.readString(in);
        // The class loader of DeviceMediaSize is passed so the nested object can be rebuilt.
        mediaSize = (DeviceMediaSize) FPIntent.readParcelable(in, DeviceMediaSize.class.getClassLoader());
        // The margins come after the size, matching the order of the writes in writeToParcel.
        bottomMargin = in.readInt();
        topMargin = in.readInt();
        leftMargin = in.readInt();
        rightMargin = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        AppStorage.writeString(parcel, mediaType);
        AppStorage.writeString(parcel, mediaColor);
        AppStorage.writeString(parcel, mediaSource);
        AppStorage.writeString(parcel, mediaPrePrinted);
        AppStorage.writeString(parcel, mediaBackCoating);
        AppStorage.writeString(parcel, mediaFrontCoating);
        AppStorage.writeString(parcel, mediaRecycled);
        FPIntent.writeParcelable(parcel, mediaSize, i);
        parcel.writeInt(bottomMargin);
        parcel.writeInt(topMargin);
        parcel.writeInt(leftMargin);
        parcel.writeInt(rightMargin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this by the field name CREATOR when it rebuilds an instance from a
     * Parcel. The raw Creator type means createFromParcel's return type is not checked at compile
     * time.
     */
    public static final Creator CREATOR = new Creator() {
        public DeviceMedia createFromParcel(Parcel in) {
            return new DeviceMedia(in);
        }

        public DeviceMedia[] newArray(int size) {
            return new DeviceMedia[size];
        }
    };
}
