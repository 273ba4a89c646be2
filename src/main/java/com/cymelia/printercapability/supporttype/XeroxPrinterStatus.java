/*
 * Carries a printer's state, state reasons, message, queued job count and job-acceptance flag as a
 * Parcelable. writeToParcel and readFromParcel keep one field order.
 */
package com.cymelia.printercapability.supporttype;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelix.transformer.wrapper.AppStorage;

import java.util.ArrayList;
import java.util.List;

public class XeroxPrinterStatus implements Parcelable {

	public int DeviceState;
	public List<String> DeviceStateReasons;
	public String DeviceStateMessage;
	public int DeviceQueuedJobCount;
	public Boolean DeviceIsAcceptingJobs;

	public XeroxPrinterStatus() {

	}

	public XeroxPrinterStatus(Parcel in) {
		this();

		readFromParcel(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public XeroxPrinterStatus createFromParcel(Parcel in) {
			return new XeroxPrinterStatus(in);
		}

		@Override
		public XeroxPrinterStatus[] newArray(int size) {
			return new XeroxPrinterStatus[size];
		}
	};

	private void readFromParcel(Parcel in) {
		this.DeviceState = in.readInt();
		this.DeviceStateReasons = new ArrayList<String>();
		this.DeviceStateReasons = in.readArrayList(null);
		this.DeviceStateMessage = AppStorage.readString(in);
		this.DeviceQueuedJobCount = in.readInt();
		// The flag travels as text: true is written as "true" and reads back as true, while a null
		// Boolean is written as "null" and reads back as false.
		this.DeviceIsAcceptingJobs = Boolean.parseBoolean(AppStorage.readString(in));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel: int, list, message, int, then the flag text.
		dest.writeInt(this.DeviceState);
		dest.writeList(this.DeviceStateReasons);
		AppStorage.writeString(dest, this.DeviceStateMessage);
		dest.writeInt(this.DeviceQueuedJobCount);
		AppStorage.writeString(dest, String.valueOf(this.DeviceIsAcceptingJobs));
	}

}
