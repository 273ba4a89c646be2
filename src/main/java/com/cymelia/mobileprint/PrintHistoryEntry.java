/*
 * Holds one cloud history row; every field is set once in the constructor and only read back
 * through its getter.
 */
package com.cymelia.mobileprint;

import java.util.Date;

/**
 * One row of the cloud print history: where and when a document was printed, and its status.
 */
public class PrintHistoryEntry {
	private String deviceName;
	private String displayExtension;
	private String name;
	/**
	 * The status arrives both as text and as a number, and both are kept exactly as given.
	 */
	private String statusValue;
	private int status;
	private Date submissionDate;
	private String submissionId;

	public PrintHistoryEntry(String deviceName, String displayExtension, String name, String statusValue, int status, Date submissionDate, String submissionId) {
		this.deviceName = deviceName;
		this.displayExtension = displayExtension;
		this.name = name;
		this.statusValue = statusValue;
		this.status = status;
		this.submissionDate = submissionDate;
		this.submissionId = submissionId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDisplayExtension() {
		return displayExtension;
	}

	public String getName() {
		return name;
	}

	public String getStatusValue() {
		return statusValue;
	}

	public int getStatus() {
		return status;
	}

	public Date getSubmissionDate() {
		return submissionDate;
	}

	public String getSubmissionId() {
		return submissionId;
	}
}
