/*
 * Fetches the server configuration in an AsyncTask, parses its SupportInfo and ServersInfo
 * sections from the same JSON body in the background, and passes both to a ProxyListener on
 * delivery unless the reply counts as a failure.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;

/**
 * Performs a GET support information task.
 */
public class GetSupportInfoTask extends ServiceTask2 {

	private String url;
	private ProxyListener callback;
	private SupportInfo supportInfo;
	private ServerUrls serversInfo;
		
	public GetSupportInfoTask(PrintItem2 aConfig, String aUrl, ProxyListener onPost)
	{
	    super(aConfig, PendingRequest.GetSupportInfo);
	    
	    // A null or empty URL falls back to the configured base URL plus "/configuration", so base
	    // B gives B/configuration.
	    if (aUrl == null || aUrl.length() == 0)
	    {
            String baseUrl = config.getBaseUrl();
            url = String.format("%s/configuration", baseUrl);
	    }
	    else
	    {
	    	url = aUrl;
	    }
	    if (aConfig.isLoggingEnabled())
	        Logger.d("URL", url);
	    
	    callback = onPost;
	}
	
	@Override
    protected void onPreExecute() {
        super.notifyCallback(callback);
    }

    @Override
    protected SiteSearchResult performRequest(Void... request) {
        ConfigRequest wrapper = new ConfigRequest(config);
        HttpResponse responseText = wrapper.fetchConfiguration(url);
        SiteSearchResult result = JsonHttpHelper.wrapResponse(responseText);

        if (!JsonHttpHelper.isFailure(result)) {
            String jsonStr = result.getBody();
        	// Both parsers read the same body on their own; either result is null when its section
        	// is absent or the JSON cannot be parsed.
        	supportInfo = InfoParser.parseSupportInfo(jsonStr);
            serversInfo = InfoParser.parseServersInfo(jsonStr);
        }

        return result;
    }
    
	@Override
    protected void onPostExecute(SiteSearchResult siteResult) {
		deliverResult(siteResult);
	}
	
	protected void deliverResult(SiteSearchResult result)
	{
		if ( (callback != null) && (!super.handleResponse(result, callback)) ) {
			// supportInfo is delivered before serversInfo, and either may be null.
			callback.onFailure(supportInfo);
			callback.onProxyReceived(serversInfo);
		}
	}
	

}
