/*
 * Downloads the original content of one job part on a background thread and delivers its stream to
 * a StreamListener. JobService2 prepares the POST and an HttpRequestExecutor sends it.
 * JsonHttpHelper then turns the raw response into a download result, and onStreamReceived gets
 * that result's stream when no failure is reported.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.apache.http.client.methods.HttpPost;

public class DownloadJobPartTask extends ServiceTask {

    private String jobPartId;
    private StreamListener callback;
    /**
     * Created in executeDownload with a null URL and kept in this field afterwards.
     */
    private HttpRequestExecutor response;

    public DownloadJobPartTask(PrinterListItem session, String jobPartId, StreamListener callback) {
        super(session, TaskType.DownloadJobPart);
        this.jobPartId = jobPartId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... ignored) {
        return executeDownload();
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(final SiteSearchResult result) {
        if (callback != null && !notifyFailureIfAny(result, callback)) {
            callback.onStreamReceived(result.getStream());
        }
    }

    private SiteSearchResult executeDownload() {
        SiteSearchResult result = null;

        try {
            JobService2 service = new JobService2(session);
            final HttpPost post = service.getOriginalJobPart(jobPartId);
            response = new HttpRequestExecutor(session, null);
            // Any exception while preparing, sending or converting the request is logged, leaving
            // result null for the failure check.
            result = JsonHttpHelper.toDownloadResult(response.execute(post));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
    
}
