/*
 * Fetches a resource with HTTP GET on a background thread and reports it to a ContentCallback. The
 * URL is the endpoint's base URL followed by the given path, and the request carries the given
 * Accept header. It runs through an HttpRequestExecutor built for that endpoint, and its response
 * is wrapped by JsonHttpHelper. Any exception is logged and leaves the result null.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.logger.Logger;

import org.apache.http.client.methods.HttpGet;

public class HttpGetTask extends AsyncTask
{
    
    private ListItem endpoint = null;
    private String path = null;
    private HttpRequestExecutor client = null;
    private ContentCallback callback = null;
    private String acceptHeader;

    @Override
    protected Object doInBackground(Object... arg0)
    {
        return fetchContent((Void[])arg0);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((SiteSearchResult)result);
    }

    public HttpGetTask(ListItem endpoint, String path, String acceptHeader, ContentCallback callback)
    {
        this.endpoint = endpoint;
        this.path = path;
        this.callback = callback;
        this.acceptHeader = acceptHeader;
    }

    @Override
    protected void onPreExecute()
    {
        if(callback!=null)
            callback.onTaskStart();
    }

    protected SiteSearchResult fetchContent(Void... ignore)
    {
        SiteSearchResult result = null;

        try
        {
            StringBuilder url = new StringBuilder();
            String site = this.endpoint.getBaseUrl();
            url.append(site.startsWith("http") ? "" : "http://");
            url.append(site);
            url.append(path);

            HttpGet httpget = new HttpGet(url.toString());
            httpget.setHeader("Accept", acceptHeader);

            client = new HttpRequestExecutor(this.endpoint, url.toString());
            result = JsonHttpHelper.wrapResponse(client.execute(httpget));
        }
        catch(Exception e)
        {
            Logger.printStackTrace(e);
        }

        return result;
    }

    protected void deliverResult(SiteSearchResult result)
    {
        // With no callback nothing is reported; otherwise isFailure chooses between onCallFailed
        // and onGetContent with the response body.
        if(callback!=null)
            if(JsonHttpHelper.isFailure(result))
                callback.onCallFailed(new CallFailure(result));
            else
                callback.onGetContent(result.getBody());
    }


}
