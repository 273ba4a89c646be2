/*
 * Creates a job, uploads one file into it and, when the upload returns document parts, runs an
 * optional follow-up task with the job's ids. runInBackground stores the job in a field that
 * handleResult reads later. If the upload fails or returns no parts, the job is reported finished,
 * deleted and set to null. setTask must be called before the result is handled for the follow-up
 * to run.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.transformer.wrapper.PathWrapper;

import java.util.List;

public class UploadFileTask extends ServiceTask {
    private PathWrapper file;
    private String fileName;
    private ProgressListener progressCallback;
    private UploadProgressListener listener;
    private AsyncTask<String, Void, SiteSearchResult> task;
    private JobService2 uploader;
    private PrintJob job;

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        // The first request creates a job named fileName. If it fails, or the response parses to
        // null, no upload happens and this result is returned.
        SiteSearchResult httpResult = fetchResult(uploader, fileName);
        if (!JsonHttpHelper.isFailure(httpResult)) {
            job = JobJsonParser.parseJob(httpResult.getBody());
        }

        if (job != null) {
            // listener is called without a null check, so any task that creates a job needs a
            // listener.
            listener.onJobStarted(job.getId(), job.getOwner(), job.getCreatedAt());

            // From here on, httpResult holds the upload response, and that is what the method
            // returns.
            httpResult = fetchResultWithParams(uploader, job, file, fileName, progressCallback);
            if (!JsonHttpHelper.isFailure(httpResult)) {
                List<PrintItem> parts = JobJsonParser.parseJobParts(httpResult.getBody(), job);
                if (parts == null || parts.size() == 0) {
                    // The upload failed so we got no document ids back, lets delete this job
                    listener.onJobFinished(job.getId(), job.getOwner(), job.getCreatedAt());
                    // This path keeps the successful upload result, so handleResult sees no
                    // failure and calls onJobUpdated with a null job.
                    uploader.deleteJob(job.getId());
                    // The job is no longer valid so lets null out our instance
                    job = null;
                } else {
                    job.setItems(parts);
                }
            } else {
                // The upload failed so we got no document ids back, lets delete this job
                listener.onJobFinished(job.getId(), job.getOwner(), job.getCreatedAt());
                uploader.deleteJob(job.getId());
                // The job is no longer valid so lets null out our instance
                job = null;
            }
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (listener != null && !super.notifyFailureIfAny(result, listener)) {
            listener.onJobUpdated(job);

            if (task != null && job != null) {
                String[] idsArray = super.toStringArray(job);
                // AsyncTask.execute throws IllegalStateException on a task that has already run,
                // so each UploadFileTask needs its own follow-up task.
                task.execute(idsArray);
            }
        }
    }

    public void setTask(AsyncTask<String, Void, SiteSearchResult> task) {
        this.task = task;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(listener);
    }

    public UploadFileTask(PrinterListItem printer, PathWrapper file, String fileName, ProgressListener progressCallback, UploadProgressListener listener) {
        super(printer, TaskType.UploadFile);
        this.file = file;
        this.fileName = fileName;
        this.progressCallback = progressCallback;
        this.listener = listener;
        this.uploader = new JobService2(printer);
    }
}
