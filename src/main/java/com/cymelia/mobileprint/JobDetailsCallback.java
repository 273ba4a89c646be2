/*
 * Result callback that receives the details of one public job.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.jobs.JobDetails;

public interface JobDetailsCallback extends ResultCallback {
	void onPublicJobDetailsRetrieved(JobDetails details);
}
