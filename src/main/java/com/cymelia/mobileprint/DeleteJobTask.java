/*
 * Deletes a whole print job through JobService2 on a background thread, then reports either a
 * parsed failure or onDone to the DoneListener. A null listener turns off every callback,
 * including the start notice.
 */
package com.cymelia.mobileprint;

public class DeleteJobTask extends ServiceTask {

    private String jobId;
    private DoneListener callback;

    public DeleteJobTask(PrinterListItem session, String jobId, DoneListener callback) {
        super(session, TaskType.DeleteJob);
        this.callback = callback;
        this.jobId = jobId;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... v) {
        JobService2 service = new JobService2(session);
        return JsonHttpHelper.wrapResponse(service.deleteJob(jobId));
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        // The failure check runs first, and onDone is skipped whenever it reports a failure.
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onDone();
        }
    }

}
