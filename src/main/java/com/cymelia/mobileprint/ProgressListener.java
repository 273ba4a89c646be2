/*
 * Callback for upload progress that receives sent and total counts for a job. It does not extend
 * TaskListener.
 */
package com.cymelia.mobileprint;

public interface ProgressListener {
    public void onProgress(PrintJob job, Long sent, Long total);
}
