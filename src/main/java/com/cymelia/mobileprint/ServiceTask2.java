/*
 * Base AsyncTask for the service tasks: doInBackground calls performRequest, and subclasses use
 * notifyCallback and handleResponse to report this task type's state change and any failure to a
 * TaskListener2.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

public class ServiceTask2 extends AsyncTask<Void, Void, SiteSearchResult>{

	 protected PrintItem2 					config;
	 private PendingRequest taskType = null;

	 public ServiceTask2(PrintItem2 aConfig, PendingRequest aTaskType) {
		 config = aConfig;
		 taskType = aTaskType;
	 }
	    
    protected void notifyCallback(TaskListener2 callback) {
        if (callback != null)
            callback.onTaskStateChanged(taskType);
    }
	    
	/**
	 * Returns true when the response is a failure, after calling onTaskFailed; callback must be
	 * non-null here, which the subclasses check before calling.
	 */
	protected boolean handleResponse(SiteSearchResult response, TaskListener2 callback)
	{
		boolean isInvalid = JsonHttpHelper.isFailure(response);
		if (isInvalid) {
			ServiceError errorInfo = JsonHttpHelper.toErrorInfo(response);
			callback.onTaskFailed(taskType, errorInfo); 
		}
		return isInvalid;
	}
    
	@Override
	protected SiteSearchResult doInBackground(Void... request) {
		return performRequest(request);
	}

	
	/**
	 * Returns null unless overridden.
	 */
	protected SiteSearchResult performRequest(Void... request) {
		return null;
	}   
}
