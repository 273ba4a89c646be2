/*
 * Looks up a user by email in an AsyncTask, optionally asking the server to reset the company
 * code, parses the returned UserProfile on success and delivers it to a LoginInfoListener.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

/**
 * Performs a Lookup Email task.
 */
public class LookupEmailTask extends ServiceTask2 {

	private LoginInfoListener callback;
	private String email;
	private UserProfile profile;
	/**
	 * Boxed from the constructor's primitive argument, so the booleanValue call in performRequest
	 * always has a value.
	 */
	private Boolean resetCompanyCode;
	
	public LookupEmailTask(PrintItem2 aConfig, String aEmail, boolean resetComanyCode, LoginInfoListener onPost)
	{
	    super(aConfig, PendingRequest.LookupEmailTask);
	    
	    this.email = aEmail;
	    this.resetCompanyCode = resetComanyCode;
	    this.callback = onPost;
	}
	
	@Override
    protected void onPreExecute() {
        super.notifyCallback(callback);
    }

    @Override
    protected SiteSearchResult performRequest(Void... request) {
       ServiceRequest wrapper = new ServiceRequest(config);
       HttpResponse response = wrapper.lookupEmail(this.email, this.resetCompanyCode.booleanValue());
       SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
       
       if (!JsonHttpHelper.isFailure(result)) {
    	   this.profile = JsonParser.parseLoginInfo(result.getBody());
       }
       return result;
    }
    
	@Override
    protected void onPostExecute(SiteSearchResult response) {
		 deliverResult(response);
	}
	
	protected void deliverResult(SiteSearchResult response)
	{
		// onLoginInfoReceived runs only for a non-null callback and a reply that handleResponse
		// does not treat as a failure; profile stays null unless the reply succeeded.
		if ( (callback != null) && (!super.handleResponse(response, callback)) ) {
			callback.onLoginInfoReceived(profile);
		}
	}
}
