/*
 * Deletes one part of a print job through JobService2 on a background thread and calls
 * DoneListener.onDone when the response is not a failure. The start is announced to the listener
 * first, and failures reach the listener through the shared check in ServiceTask.
 */
package com.cymelia.mobileprint;

public class DeleteJobPartTask extends ServiceTask {

    private String partId;
    private String jobId;
    private DoneListener callback;

    /**
     * Takes jobId before partId and passes them to deleteJobPart in that same order.
     */
    public DeleteJobPartTask(PrinterListItem session, String jobId, String partId, DoneListener callback) {
        super(session, TaskType.DeleteJobPart);
        this.jobId = jobId;
        this.partId = partId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... v) {
        JobService2 service = new JobService2(session);
        return JsonHttpHelper.wrapResponse(service.deleteJobPart(jobId, partId));
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onDone();
        }
    }

}
