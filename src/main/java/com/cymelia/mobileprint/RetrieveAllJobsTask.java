/*
 * Fetches the user's jobs through JobService2.createJobs on a background thread and parses the
 * body into PrintJob objects. The list is kept in a field between runInBackground and
 * onPostExecute, and it is parsed only when the response is not a failure. onJobsRetrieved runs
 * only when a callback is present and notifyFailureIfAny returns false, so it is never handed the
 * unparsed null list.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Fetches all jobs of the user with their parts.
 */
public class RetrieveAllJobsTask extends ServiceTask {
    private JobsListener callback;
    private List<PrintJob> result;

    public RetrieveAllJobsTask(PrinterListItem session, JobsListener callback) {
        super(session, TaskType.RetrieveAllJobs);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        JobService2 api = new JobService2(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.createJobs());

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = JobJsonParser.parseJobList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onJobsRetrieved(result);
        }
    }
}
