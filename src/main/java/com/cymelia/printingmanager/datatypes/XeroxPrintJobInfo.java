package com.cymelia.printingmanager.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.AppStorage;

/**
 * Parcelable form of a job's identity: job id, name, printer address and the id the printer gave
 * the job.
 */
public class XeroxPrintJobInfo implements Parcelable {

	/* ------------------------------------------------------ 
	 * PUBLIC PRIMITIFE TYPES
	 * ------------------------------------------------------ */
	public String m_JobId; 
	public String m_JobName; 
	
	///Target printer address
	public String mPrinterAddress;
	public int mDeviceJobId;	// Id of the job on the printer

	// Parcelling part

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Flattens the contents of this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A parcel stores values without names, so this order must match readFromParcel exactly.
        // Swapping two strings on one side swaps them after the round trip, and moving the int
        // misreads everything after it.
        AppStorage.writeString(dest, m_JobId); 
        AppStorage.writeString(dest, m_JobName); 
        AppStorage.writeString(dest, mPrinterAddress); 
        dest.writeInt(mDeviceJobId);
    }

    // Using the `in` variable, we can retrieve the values that
    // we originally wrote into the `Parcel`. This behavior is
    // not unlike reading from a `Bundle`.
    public XeroxPrintJobInfo(Parcel in){
    	readFromParcel(in);
    }

    public XeroxPrintJobInfo() {
    }

    /**
     * This field is needed for Android to be able to
     * create new objects, individually or as arrays.
     * <p/>
     */
   public static final Parcelable.Creator<XeroxPrintJobInfo> CREATOR
        = new Parcelable.Creator<XeroxPrintJobInfo>()   {

			@Override
			public XeroxPrintJobInfo createFromParcel(Parcel source) {
				return new XeroxPrintJobInfo(source);  //using parcelable constructor
			}
			
			@Override
			public XeroxPrintJobInfo[] newArray(int size) {
				return new XeroxPrintJobInfo[size];
			}
	
        };

	/**
	 * Reads in the same order writeToParcel writes: three strings, then the int.
	 */
	private void readFromParcel(Parcel in) {
        m_JobId = AppStorage.readString(in);
        m_JobName = AppStorage.readString(in);
        mPrinterAddress = AppStorage.readString(in);
        mDeviceJobId = in.readInt();
	}
	

	/* ------------------------------------------------------ 
	 * CONSTRUCTORS
	 * ------------------------------------------------------ */

	public XeroxPrintJobInfo(String m_JobId, String m_JobName, String printerUri, int deviceJobId) {
		super();
		this.m_JobId = m_JobId;
		this.m_JobName = m_JobName;
		mPrinterAddress = printerUri;
		mDeviceJobId = deviceJobId;
	}
}
