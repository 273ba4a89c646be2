/*
 * Stores a printed job as a row of the ORMLite table printedjobs, with one column per field, and
 * also carries cloud history entries into the job list. The local-printer constructor fills in the
 * printer address, the user and the device job id, and stamps the current time. The history
 * constructor fills in only what an entry provides. JobListItem reads jobId, name, date, status
 * and deviceId from it.
 */
package com.cymelia.mobileprint.models.jobs;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.PrintHistoryEntry;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * A job the user printed: sent to a local printer (stored in the cache) or read from the cloud
 * print history.
 */
@DatabaseTable(tableName = "printedjobs")
public class PrintedJob implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Which stored jobs to load: those not yet completed (status "1111"), or all of them.
     */
    public enum JobStatus {
        NotCompleted, Any
    }

    /**
     * Row key: generatedId makes ORMLite assign it on insert, so it stays 0 until the job is
     * saved.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "job_id")
    private String jobId;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "status")
    private String status;
    @DatabaseField(columnName = "date")
    private Date submissionDate;
    @DatabaseField(columnName = "deviceId")
    private String deviceId;
    @DatabaseField(columnName = "deviceName")
    private String deviceName;
    @DatabaseField(columnName = "fileType")
    private String fileType;
    @DatabaseField(columnName = "userId")
    private String userId;
    @DatabaseField(columnName = "deviceJobId")
    private int deviceJobId;

    //required for orm
    public PrintedJob() { }

    /**
     * The printer address serves as both the device id and the device name. The submission date is
     * the moment of construction, not the printer's reply.
     */
    public PrintedJob(XeroxPrintJobInfo info, String userId, String status) {
        this.jobId = info.m_JobId;
        this.name = info.m_JobName;
        this.deviceId = info.mPrinterAddress;
        this.deviceName = info.mPrinterAddress;
        this.deviceJobId = info.mDeviceJobId;
        this.userId = userId;
        this.status = status;
        this.submissionDate = new Date();
        // The extension is the text after the last dot, so "scan.v2.pdf" gives "pdf"; a name with
        // no dot leaves fileType null.
        if (name != null && name.lastIndexOf('.') >= 0) {
            this.fileType = name.substring(name.lastIndexOf('.') + 1);
        }
    }

    /**
     * A history entry supplies no device id, user or device job id, so those stay null or 0.
     */
    public PrintedJob(PrintHistoryEntry entry) {
        this.jobId = entry.getSubmissionId();
        this.name = entry.getName();
        this.status = entry.getStatusValue();
        this.submissionDate = entry.getSubmissionDate();
        this.deviceName = entry.getDeviceName();
        this.fileType = entry.getDisplayExtension();
    }

    public int get_id() {
        return id;
    }

    public void set_id(int id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(Date submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getFileType() {
        return fileType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceJobId() {
        return deviceJobId;
    }
}
