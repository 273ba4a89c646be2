/*
 * Submits a job's parts to a device through JobService2 on a background thread, then gives the
 * callback either a ServiceError or the location of the print. onPreExecute signals the start on
 * the UI thread. doInBackground wraps the response and fills the location field. onPostExecute
 * reads that field back on the UI thread, but only when the wrapped result is not a failure.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Sends a job to a printer with the chosen options and reports where the print was placed. Run
 * after an upload, the job id and part ids come in as parameters (job id first).
 */
public class PrintJobTask extends AsyncTask<String, Void, SiteSearchResult> {
    private PrinterListItem session;
    private String jobId;
    private String deviceId;
    private PrintJobOptions options;
    private StringListener callback;
    private String location;

    public PrintJobTask(PrinterListItem session, String jobId, String deviceId, PrintJobOptions options, StringListener callback) {
        this.session = session;
        this.jobId = jobId;
        this.deviceId = deviceId;
        this.options = options;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onTaskStart(TaskType.PrintJob);
        }
    }

    @Override
    protected SiteSearchResult doInBackground(String... params) {
        // The params are read only when the constructor got no job id: ("j1", "p1", "p2") gives
        // job "j1" with parts [p1, p2], and a single param gives an empty part list.
        if (jobId == null && params != null && params.length > 0) {
            jobId = params[0];
            options.setJobPartIds(new ArrayList<String>(Arrays.asList(params).subList(1, params.length)));
        }
        HttpResponse response = new JobService2(session).submitPartialJob(jobId, options, deviceId);
        SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
        if (!JsonHttpHelper.isFailure(result)) {
            // The Location header is preferred; without it, the response body is taken as the
            // location.
            Header header = response.getFirstHeader("Location");
            location = header != null ? header.getValue() : result.getBody();
        }
        return result;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        if (callback == null) {
            return;
        }
        if (JsonHttpHelper.isFailure(result)) {
            callback.onTaskFailed(TaskType.PrintJob, ServiceError.fromResponse(result));
        } else {
            callback.onStringResult(location);
        }
    }
}
