/*
 * Retrieves the job history through RestClient, parses it into Receipt objects in the background
 * and delivers the list with onReceiptsReceived. The jobs field carries the parsed list from
 * doInBackground to onPostExecute.
 */
package com.cymelia.mobileprint;

import java.util.List;

import org.apache.http.HttpResponse;

public class GetJobHistoryTask extends BaseRequestTask {
	private List<Receipt> jobs;
	private ReceiptListCallback callback;
	
	public GetJobHistoryTask(SiteRecord request, ReceiptListCallback callback) {
		super(request, JobTaskType.GetJobHistory);
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new RestClient(request).getJobHistory();
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		// jobs stays null when the request fails; onResult only delivers it after handleResult
		// finds no failure.
		if (!JsonHttpHelper.isFailure(result)) {
			this.jobs = RestClient.parseJobs(result.getBody());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			this.callback.onReceiptsReceived(this.jobs);
		}
	}

}
