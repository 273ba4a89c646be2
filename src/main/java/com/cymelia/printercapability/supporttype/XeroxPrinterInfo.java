/*
 * Holds a printer's identity, capabilities and status so it can pass between Android components as
 * a Parcelable. writeToParcel and readFromParcel walk the same fields in the same order: three
 * strings, then the capabilities and status objects, then eight device strings. A field added to
 * one method must be added at the same position in the other, or every later value is read into
 * the wrong field. ServiceName, ResourcePath, port, defaultCapabilities and the status-update flag
 * are not parceled, so a copy built from a parcel has them at null, 0 or false.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.FPIntent;
import com.valmelix.transformer.wrapper.AppStorage;

public class XeroxPrinterInfo implements Parcelable {

    public String PrinterName;
    public String PrinterAddress;
    public String ServiceName;
    public String ModelNumber;
    public String ResourcePath;
    public int port;
    public XeroxPrinterCapabilities defaultCapabilities;
    public XeroxPrinterCapabilities DeviceCapabilities;
    public XeroxPrinterStatus DeviceStatus;
    public String DeviceIdInfo;
    public String DeviceId;
    public String DeviceMakeAndModel;
    public String DeviceInfo;
    public String DeviceLocation;
    public String DeviceGeoLocation;
    public String DevicePrinterMoreInfoManufacturer;
    public String DevicePrinterDNSSDName;
    
    /**
     * Set through SetStatusUpdate and read by ShouldStatusCallback; it starts false on every
     * instance, including ones rebuilt from a parcel.
     */
    private Boolean updateStatus = false; 

    
    public void SetStatusUpdate(Boolean enableupdate)
    {
    	updateStatus = enableupdate;
    }
    
    public Boolean ShouldStatusCallback()
    {
    	return updateStatus;
    }

    
    
    /**
     * A new instance gets empty capabilities and status objects, so their fields can be filled
     * without null checks; the Parcel constructor instead takes both from the parcel.
     */
    public XeroxPrinterInfo()
    {
        DeviceCapabilities = new XeroxPrinterCapabilities();
        DeviceStatus = new XeroxPrinterStatus();
    }

    public XeroxPrinterInfo(Parcel in)
    {
            readFromParcel(in);
    }

    /**
     * Used by the Android parcel machinery to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
            @Override
            public XeroxPrinterInfo createFromParcel(Parcel in)
            {
                return new XeroxPrinterInfo(in);
            }

            @Override
            public XeroxPrinterInfo[] newArray(int size)
            {
                return new XeroxPrinterInfo[size];
            }
    };

    private void readFromParcel(Parcel in)
    {
            this.PrinterName = AppStorage.readString(in);
            this.PrinterAddress = AppStorage.readString(in);
            this.ModelNumber = AppStorage.readString(in);
            // Each nested object is read with its own class's loader, from the same slot where
            // writeToParcel wrote it.
            this.DeviceCapabilities = (XeroxPrinterCapabilities)FPIntent.readParcelable(in, XeroxPrinterCapabilities.class.getClassLoader());
            this.DeviceStatus = (XeroxPrinterStatus)FPIntent.readParcelable(in, XeroxPrinterStatus.class.getClassLoader());
            
            this.DeviceIdInfo = AppStorage.readString(in);
            this.DeviceId = AppStorage.readString(in);
            this.DeviceMakeAndModel = AppStorage.readString(in);
            this.DeviceInfo = AppStorage.readString(in);
            this.DeviceLocation = AppStorage.readString(in);
            this.DeviceGeoLocation = AppStorage.readString(in);
            this.DevicePrinterMoreInfoManufacturer = AppStorage.readString(in);
            this.DevicePrinterDNSSDName = AppStorage.readString(in);
            
    }

    @Override
    public int describeContents()
    {
            return 0;
    }

    /**
     * Writes in exactly the order readFromParcel reads, and passes flags on to the nested
     * capability and status objects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
            AppStorage.writeString(dest, this.PrinterName);
            AppStorage.writeString(dest, this.PrinterAddress);
            AppStorage.writeString(dest, this.ModelNumber);

            FPIntent.writeParcelable(dest, this.DeviceCapabilities, flags);
            FPIntent.writeParcelable(dest, this.DeviceStatus, flags);
            
            AppStorage.writeString(dest, this.DeviceIdInfo);
            AppStorage.writeString(dest, this.DeviceId);
            AppStorage.writeString(dest, this.DeviceMakeAndModel);
            AppStorage.writeString(dest, this.DeviceInfo);
            AppStorage.writeString(dest, this.DeviceLocation);
            AppStorage.writeString(dest, this.DeviceGeoLocation);
            AppStorage.writeString(dest, this.DevicePrinterMoreInfoManufacturer);
            AppStorage.writeString(dest, this.DevicePrinterDNSSDName);
    }
}
