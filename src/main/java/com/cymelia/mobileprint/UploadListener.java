/*
 * Receives a file upload's progress, its success with the job and its parts, or its failure.
 * Progress and failure identify the file by localized name, document id and modification time, and
 * all three carry a ProgressInfo.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.util.Date;
import java.util.List;

public interface UploadListener {

    void onProgressUpdated(String localized_file_name, String document_id, Date last_modification_time,
                           double percent, AppServices.ProgressInfo progressInfo);

    void onUploadSuccessful(Job doc, List<JobPart> pages, AppServices.ProgressInfo progressInfo);

    void onUploadFailed(String localized_file_name, String document_id, Date last_modification_time,
                        AppServices.ProgressInfo progressInfo);
}
