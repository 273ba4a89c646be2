/*
 * Shared base for the site request tasks: doInBackground delegates to executeRequest, which
 * subclasses override, and the helpers report start, finish and failure to a RequestCallback
 * tagged with the task's action.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

public class BaseRequestTask extends AsyncTask<Void, Void, SiteSearchResult> {
	/**
	 * Passed to every callback so one receiver can tell which request started, failed or finished.
	 */
	private JobTaskType action;
	protected SiteRecord request;

	public BaseRequestTask(SiteRecord request, JobTaskType action) {
		this.request = request;
		this.action = action;
	}

	@Override
	protected SiteSearchResult doInBackground(Void... params) {
		return executeRequest(params);
	}

	/**
	 * notifyStart and notifyFinish do nothing when the callback is null.
	 */
	public void notifyStart(RequestCallback callback) {
		if (callback != null) {
			callback.onTaskStart(action);
		}
	}
	
	public void notifyFinish(RequestCallback callback) {
		if (callback != null) {
			callback.onTaskFinish(action);
		}
	}

	/**
	 * Returns true on failure. The ServiceError goes to onTaskFailed(action, error), and the return
	 * value holds even without a callback.
	 */
	public boolean handleResult(SiteSearchResult result, RequestCallback callback) {
		boolean isError = JsonHttpHelper.isFailure(result);

		if (isError && callback != null) {
			ServiceError error = ServiceError.fromResponse(result);
			callback.onTaskFailed(action, error);
		}

		return isError;
	}

	protected SiteSearchResult executeRequest(Void... params) {
		return null;
	}
}
