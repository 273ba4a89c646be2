/*
 * Holds one history row, built from a Receipt that the service returned or created locally when an
 * upload starts, and then changed in place as status, detail and progress arrive. The update
 * methods each return whether anything changed, so a caller can redraw only on a change. A null
 * input counts as no change and never overwrites a field. A confirmation code counts only when it
 * is both expected and received. setTitle alone marks the row's details as loaded.
 */
package com.cymelia.mobileprint;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * One row of the public print history: a job sent to a print site, or an upload still on its
 * way there. Progress below 0 means aborted, from 0 to 1 running, 1 finished.
 */
public class JobItem {
    /**
     * List key: the receipt id for a history row, or the caller's key for a new upload.
     */
    private String key;
    /**
     * Set only from a receipt; null for a row made by the upload constructor.
     */
    private String jobId;
    private String remoteId;
    private String siteId;
    private String name;
    private String subtitle;
    private String owner;
    private String statusText;
    private String confirmationCode;
    /**
     * True when the receipt's paid flag was TRUE, or once updateDetail has stored a code.
     */
    private boolean confirmationCodeExpected;
    private URI statusUri;
    private Date date;
    private double progress;
    /**
     * Set only by setTitle; the other detail setters leave it unchanged.
     */
    private boolean detailsLoaded;
    private String printer;
    private String paperSize;
    private String location;
    private Date submitted;
    private Date completed;

    /** A job from the history list; throws when its status address is not a URI. */
    public JobItem(Receipt receipt) throws URISyntaxException {
        // Each field is copied from the receipt getter paired with it here, and the receipt id
        // serves as both the job id and the key.
        this.jobId = receipt.getId();
        this.key = receipt.getId();
        this.remoteId = receipt.getCode();
        this.siteId = receipt.getStatus();
        this.name = receipt.getType();
        this.subtitle = receipt.getCurrency();
        this.date = receipt.getDueDate();
        // A null reference gives a null statusUri; any other value must parse as a URI, or the
        // constructor throws URISyntaxException.
        this.statusUri = receipt.getReference() == null ? null : new URI(receipt.getReference());
        this.statusText = receipt.getNotes();
        this.progress = receipt.getAmount();
        // Comparing against Boolean.TRUE makes a null paid flag count as false.
        this.confirmationCodeExpected = Boolean.TRUE.equals(receipt.getPaid());
    }

    /** An upload the user just started. */
    public JobItem(String userName, String key) {
        // The key doubles as the name until updateJobName or setTitle replaces it; the date is the
        // creation time, and progress starts at 0.
        this.owner = userName;
        this.key = key;
        this.name = key;
        this.date = new Date();
    }

    public String getKey() {
        return key;
    }

    public String getJobId() {
        return jobId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Date getDate() {
        return date;
    }

    public URI getStatusUri() {
        return statusUri;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatus(String statusText) {
        this.statusText = statusText;
    }

    public double getProgress() {
        return progress;
    }

    /** Returns true when the progress changed. */
    public boolean setProgress(double progress) {
        // Compared with !=, so going from 0.5 to 0.5 returns false and from 0.5 to 0.6 returns
        // true; the new value is stored either way.
        boolean changed = this.progress != progress;
        this.progress = progress;
        return changed;
    }

    public boolean hasConfirmationCode() {
        // A code received while none was expected still reports false.
        return confirmationCodeExpected && confirmationCode != null;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean updateJobName(String jobName) {
        // A null name never overwrites the current one, and an equal name reports no change.
        if (jobName == null || jobName.equals(name)) {
            return false;
        }
        name = jobName;
        return true;
    }

    public boolean updateStatus(String status) {
        if (status == null || status.equals(statusText)) {
            return false;
        }
        statusText = status;
        return true;
    }

    /** The status detail of a public job is its confirmation code. */
    public boolean updateDetail(String detail) {
        // Storing a new code also marks a code as expected, so hasConfirmationCode becomes true at
        // once.
        if (detail == null || detail.equals(confirmationCode)) {
            return false;
        }
        confirmationCode = detail;
        confirmationCodeExpected = true;
        return true;
    }

    public boolean updateProgress(double progress) {
        return setProgress(progress);
    }

    public void setTitle(String title) {
        this.name = title;
        this.detailsLoaded = true;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSubmitted(Date submitted) {
        this.submitted = submitted;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }
}
