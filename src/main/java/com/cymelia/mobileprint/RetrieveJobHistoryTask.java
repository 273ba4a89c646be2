/*
 * Fetches the user's print history through JobService2.getJobPrints on a background thread and
 * parses it into PrintHistoryEntry objects. The list is parsed only when the response is not a
 * failure, and it is held in a field until onPostExecute. onListRetrieved runs only when a
 * callback is present and notifyFailureIfAny returns false.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Fetches the print history of the user.
 */
public class RetrieveJobHistoryTask extends ServiceTask {
    private ListListener callback;
    private List<PrintHistoryEntry> result;

    public RetrieveJobHistoryTask(PrinterListItem session, ListListener callback) {
        super(session, TaskType.GetJobHistory);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        JobService2 api = new JobService2(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getJobPrints());

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = JobJsonParser.parsePrintJobs(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onListRetrieved(result);
        }
    }
}
