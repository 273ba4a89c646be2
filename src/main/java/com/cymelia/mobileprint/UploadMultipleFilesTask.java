package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.File;
import java.util.List;

/**
 * Creates one job and uploads every file into it in list order, stopping at the first failed
 * upload, which deletes the job.
 */
public class UploadMultipleFilesTask extends ServiceTask {
    private List<File> files;
    private String name;
    private ProgressListener progressCallback;
    private UploadProgressListener listener;
    private AsyncTask<String, Void, SiteSearchResult> task;
    private JobService2 uploader;
    private PrintJob job;
    private Long totalSize;

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        SiteSearchResult httpResult = fetchResult(uploader, name);
        if (!JsonHttpHelper.isFailure(httpResult)) {
            job = JobJsonParser.parseJob(httpResult.getBody());
        }

        // Runs even when job creation failed. For an empty list totalSize is 0.
        computeTotalSize(files);
        if (job != null) {
            listener.onJobStarted(job.getId(), job.getOwner(), job.getCreatedAt());

            // The list is cast element by element, so any element that is not a PathWrapper throws
            // ClassCastException here.
            for (PathWrapper f : (List<PathWrapper>) (List) files) {
                httpResult = fetchResultWithParams(uploader, job, f, f.getName(), progressCallback);
                if (!JsonHttpHelper.isFailure(httpResult)) {
                    List<PrintItem> parts = JobJsonParser.parseJobParts(httpResult.getBody(), job);
                    // setItems runs once per uploaded file, each time with the parts from that
                    // file's response.
                    job.setItems(parts);
                } else {
                    // Stops at the first failed file and returns its result. Later files are not
                    // sent, and the job is reported finished, deleted and cleared as in
                    // UploadFileTask.
                    listener.onJobFinished(job.getId(), job.getOwner(), job.getCreatedAt());
                    uploader.deleteJob(job.getId());
                    job = null;
                    return httpResult;
                }
            }
        }

        // With an empty file list this is still the job-creation result.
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

    public UploadMultipleFilesTask(PrinterListItem printer, List<File> files, String name, ProgressListener progressCallback, UploadProgressListener listener) {
        super(printer, TaskType.UploadMultipleFiles);
        this.files = files;
        this.name = name;
        this.progressCallback = progressCallback;
        this.listener = listener;
        this.uploader = new JobService2(printer);
    }

    /**
     * Same cast rule as the upload loop: every element must be an o, or the sum throws before
     * anything is uploaded.
     */
    private void computeTotalSize(List<File> files) {
        totalSize = 0L;
        for (int i = 0; i < files.size(); i++) {
            totalSize += ((PathWrapper) files.get(i)).length();
        }
    }
}
