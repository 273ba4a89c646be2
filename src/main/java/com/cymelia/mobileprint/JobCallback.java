/*
 * Callback told the name, status address, remote id and local id of a submitted job.
 */
package com.cymelia.mobileprint;

public interface JobCallback extends ResultCallback {
	void onSubmitJob(String jobName, String jobUri, String jobId, String localId);
}
