package com.cymelia.mobileprint.models.jobs;

import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the job status list: an upload or a print job, on a local printer, a cloud printer
 * or a public print site. The list is saved to a file, so rows are Serializable.
 */
public class JobListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ItemType {
        Document, Job
    }

    public String jobId;
    public String name;
    public String uri;
    public String remoteId;
    public String printerAddress;
    public String statusText;
    public Date date;
    public int status;
    public int deviceJobId;
    public double progress;
    public boolean hidden;
    public boolean pending;
    public boolean needsAnimation;
    public boolean markedForRemoval;
    public ItemType itemType;
    public DisplayableDevice.DeviceType deviceType;
    private transient JobDetails details;

    public JobListItem(String jobId, String name, Date date, int status, ItemType itemType, DisplayableDevice.DeviceType deviceType, String printerAddress) {
        this.jobId = jobId;
        this.name = name;
        this.date = date;
        this.status = status;
        this.itemType = itemType;
        this.deviceType = deviceType;
        this.printerAddress = printerAddress;
        this.needsAnimation = true;
    }

    /** A cloud print job from the print history. */
    public JobListItem(PrintedJob job) {
        this(job.getJobId(), job.getName(), job.getSubmissionDate(), 0, ItemType.Job, DisplayableDevice.DeviceType.Device, job.getDeviceId());
        this.statusText = job.getStatus();
    }

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public JobDetails getDetails() {
        return details;
    }

    public void applyDetails(JobDetails details) {
        this.details = details;
    }
}
