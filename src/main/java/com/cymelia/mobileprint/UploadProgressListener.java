/*
 * Callbacks from an upload task for a job's start, its update after upload, and its finish just
 * before deletion.
 */
package com.cymelia.mobileprint;

import java.util.Date;

public interface UploadProgressListener extends TaskListener {
    public void onJobStarted(String id, String owner, Date created);

    public void onJobUpdated(PrintJob job);

    public void onJobFinished(String id, String owner, Date created);
}
