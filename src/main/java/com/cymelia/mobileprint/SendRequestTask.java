/*
 * Posts a JSON body to an endpoint in an AsyncTask, parses a UserProfile from a successful reply
 * in the background and passes it to a LoginInfoListener on delivery.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

/**
 * Posts a request and reads the returned user profile.
 */
public class SendRequestTask extends ServiceTask2 {

	private LoginInfoListener callback;
	private String endpoint;
	private String requestBody;
	private UserProfile profile;
	
	public SendRequestTask(PrintItem2 aConfig, String aEndpoint, String aRequestBody, LoginInfoListener onPost)
	{
	    super(aConfig, PendingRequest.SendRequestTask);
	    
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
       // postJson returns null without sending when requestBody is null, and also when building or
       // executing the request throws.
       HttpResponse response = wrapper.postJson(this.endpoint, this.requestBody);
       SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
       
       if (!JsonHttpHelper.isFailure(result)) {
    	   this.profile = JsonParser.parseLoginInfo(result.getBody());
       }
       return result;
    }
    
	@Override
    protected void onPostExecute(SiteSearchResult siteResult) {
       deliverResult(siteResult);
	}

	protected void deliverResult(SiteSearchResult response)
	{
		// Without a callback nothing is reported; otherwise either onTaskFailed or
		// onLoginInfoReceived runs, never both.
		if ( (callback != null) && (!super.handleResponse(response, callback)) ) {
			callback.onLoginInfoReceived(profile);
		}
	}
	
}
