/*
 * A Runnable that downloads a job's data through a JobManager created once at construction. It
 * parses the response body into PrintOptions and hands them to the DownloadRequest as a
 * ParsedResult. A failed response is dropped without telling the listener.
 */
package com.cymelia.mobileprint;

import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.JobManager;

import java.net.URI;

public class JobStatusPoller implements Runnable
{
    private JobManager service;
    private String jobId;
    private URI uri;
    private DownloadRequest listener;
    int attempts = 0;

    public JobStatusPoller(MobilePrintApplication context, String jobId, URI loc, DownloadRequest dl)
    {
        this.service = JobManager.create(context);
        this.jobId = jobId;
        this.uri = loc;
        this.listener = dl;
    }

    @Override
    public void run()
    {
        SiteSearchResult result = JsonHttpHelper.wrapResponse(service.download(jobId, uri, listener));
        if(!JsonHttpHelper.isFailure(result))
        {
            PrintOptions opts = RestClient.parsePrintOptions(result.getBody());
            if(listener!=null)
                listener.onStatusUpdate(new DownloadRequest.ParsedResult(opts));
        }
    }
}
