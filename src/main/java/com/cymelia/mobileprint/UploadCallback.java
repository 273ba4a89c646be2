/*
 * Receives the events of a cloud job upload: start, failure, upload progress, job start, job
 * update and finish. The progress, job start and finish events identify the job by id, owner and
 * creation date. Every event except start and failure also carries a ProgressInfo.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.Job;

import java.util.Date;

/**
 * Progress of a file upload into a cloud job.
 */
public interface UploadCallback {
	void onTaskStart();

	void onCallFailed(CallFailure failure);

	void onUploadProgress(String id, String owner, Date created, double progress, DisplayableDevice.DeviceType deviceType, AppServices.ProgressInfo progressInfo);

	void onJobStarted(String id, String owner, Date created, DisplayableDevice.DeviceType deviceType, AppServices.ProgressInfo progressInfo);

	/**
	 * Carries the whole Job rather than its id, owner and date.
	 */
	void onJobUpdated(Job job, DisplayableDevice.DeviceType deviceType, AppServices.ProgressInfo progressInfo);

	void onJobFinished(String id, String owner, Date created, AppServices.ProgressInfo progressInfo);
}
