/*
 * Base for the background server tasks. AsyncTask's doInBackground calls the subclass's
 * runInBackground off the main thread. Subclasses use the shared helpers to tell a TaskListener
 * that a task of the constructor's type started or failed. Static helpers flatten a PrintJob into
 * strings and wrap the responses for job creation and part upload.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.transformer.wrapper.PathWrapper;

import java.util.ArrayList;
import java.util.List;

public class ServiceTask extends AsyncTask<Void, Void, SiteSearchResult> {

    private TaskType type;

    protected PrinterListItem session;

    public ServiceTask(PrinterListItem session, TaskType type) {
        this.session = session;
        this.type = type;
    }

    @Override
    protected SiteSearchResult doInBackground(Void... params) {
        return runInBackground(params);
    }

    protected SiteSearchResult runInBackground(Void... v) {
        // The default does nothing and returns null, so subclasses override it.
        return null;
    }
    
    public void notifyTaskStart(TaskListener listener) {
        if (listener != null) {
            listener.onTaskStart(type);
        }
    }
    
    /**
     * Returns true and sends the parsed ServiceError only when JsonHttpHelper reports a failure.
     * The listener is not checked for null, so callers test it first.
     */
    public boolean notifyFailureIfAny(SiteSearchResult result, TaskListener listener) {
        final boolean isFailure = JsonHttpHelper.isFailure(result);
        if (isFailure) {
            final ServiceError details = ErrorResponseParser.parseResponse(result);
            listener.onTaskFailed(type, details);
        }
        return isFailure;
    }
    
    /**
     * The job id comes first and then each item title, so an id with two items gives three strings
     * and null items give just the id.
     */
    protected static String[] toStringArray(PrintJob printJob) {
        List<String> parameters = new ArrayList<String>();
        parameters.add(printJob.getId());

        if (printJob.getItems() != null) {
            for (PrintItem item : printJob.getItems()) {
                parameters.add(item.getTitle());
            }
        }

        return parameters.toArray(new String[parameters.size()]);
    }
    
    protected static SiteSearchResult fetchResult(JobService2 service, String jobId) {
        return JsonHttpHelper.wrapResponse(service.createJob(jobId));
    }
    
    protected static SiteSearchResult fetchResultWithParams(JobService2 service, PrintJob printJob, PathWrapper tempPath, String title, ProgressListener progressListener) {
        return JsonHttpHelper.wrapResponse(service.uploadJobPart(printJob, tempPath, title, progressListener));
    }

}
