/*
 * Fetches the print sessions of the job part given to the constructor through JobService2 on a
 * background thread and parses them into SiteInfo objects. The list is held in a field between
 * runInBackground and onPostExecute. onJobPartSessionRetrieved runs only when a callback is
 * present and notifyFailureIfAny returns false.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Fetches the print sessions of one job part.
 */
public class RetrieveJobTask extends ServiceTask {
    private String jobPartId;
    private JobPartSessionListener callback;
    private List<SiteInfo> result;

    public RetrieveJobTask(PrinterListItem session, String jobPartId, JobPartSessionListener callback) {
        super(session, TaskType.RetrieveJob);
        this.jobPartId = jobPartId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        JobService2 api = new JobService2(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getSessionPartsByJobPart(jobPartId));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            // Parsing is skipped on failure, so the list stays null in that case.
            result = JobJsonParser.parseSessionList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onJobPartSessionRetrieved(result);
        }
    }
}
