/*
 * Runs a token request as an AsyncTask: onPreExecute reports the task state, performRequest posts
 * requestBody to endpoint in the background and parses a token from a successful reply, and
 * onPostExecute hands the outcome to the AuthListener.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

/**
 * Performs a GetAuthToken task.
 */
public class GetAuthTokenTask extends ServiceTask2 {

	private String endpoint;
	private String requestBody;
	private AuthListener callback;
	/**
	 * Written in the background step and read on delivery; stays null when the request fails.
	 */
	private AccountInfo tokenInfo;
	
	public GetAuthTokenTask(PrintItem2 aConfig, String aEndpoint, String aRequestBody, AuthListener onPost)
	{
	    super(aConfig, PendingRequest.GetAuthTokenTask);
	    
	    endpoint = aEndpoint;
		requestBody = aRequestBody;
		callback = onPost;
	}
	
	@Override
    protected void onPreExecute() {
        super.notifyCallback(callback);
    }

    @Override
    protected SiteSearchResult performRequest(Void... request) {
       ServiceRequest wrapper = new ServiceRequest(config);
       HttpResponse response = wrapper.postJson(endpoint, requestBody);
       SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
       if (!JsonHttpHelper.isFailure(result))
    	   tokenInfo = JsonParser.parseToken(result.getBody());
	   
       return result;
    }
    
	@Override
    protected void onPostExecute(SiteSearchResult siteResult) {
		deliverResult(siteResult);
	}

	protected void deliverResult(SiteSearchResult response)
	{
		// A null callback skips handleResponse, which would otherwise call onTaskFailed on it;
		// onTokenReceived runs only when handleResponse finds no failure.
		if ( (callback != null) && (!super.handleResponse(response, callback)) ) {
			callback.onTokenReceived(tokenInfo);
		}
	}
}
