/*
 * Runs a GET in an AsyncTask, parses a UserProfile from a successful reply and passes it to a
 * LoginInfoListener, reporting failures through handleResponse instead.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

/**
 * Performs a Reset Password task.
 */
public class ResetPasswordTask extends ServiceTask2 {

	private LoginInfoListener callback;
	private String email;
	private UserProfile profile;
	
	public ResetPasswordTask(PrintItem2 aConfig, String aEmail, LoginInfoListener onPost)
	{
	    super(aConfig, PendingRequest.ResetPassword);
	    
	    callback = onPost;
	    email = aEmail;
	}
	
	@Override
    protected void onPreExecute() {
        super.notifyCallback(callback);
    }

    @Override
    protected SiteSearchResult performRequest(Void... request) {
       ServiceRequest wrapper = new ServiceRequest(config);
       // The email string is used as the whole request URL; sendGet sends nothing and returns null
       // when it is null.
       HttpResponse response = wrapper.sendGet(this.email);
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
		// A null callback skips both delivery and failure reporting.
		if ( (callback != null) && (!super.handleResponse(response, callback)) ) {
			callback.onLoginInfoReceived(profile);
		}
	}

}
