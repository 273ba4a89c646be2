/*
 * Looks up one job by id through RestClient, parses the body into a ServiceProfile on the
 * background thread and passes it to onJobReceived. Failures are reported through handleResult, so
 * onJobReceived sees only a successful result.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

public class GetJobByIdTask extends BaseRequestTask {
	private String jobId;
	private ServiceProfile job;
	private GetJobByIdListener callback;
	
	public GetJobByIdTask(SiteRecord request, String jobId, GetJobByIdListener callback) {
		super(request, JobTaskType.GetJobById);
		this.jobId = jobId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// The listener is handed to notifyStart as a RequestCallback, so GetJobByIdListener must
		// be assignable to one.
		super.notifyStart(this.callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new RestClient(request).getJobById(jobId);
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		if (!JsonHttpHelper.isFailure(result)) {
			this.job = RestClient.parseServiceProfile(result.getBody());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			this.callback.onJobReceived(this.job);
		}
	}

}
