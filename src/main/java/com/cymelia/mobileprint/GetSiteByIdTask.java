/*
 * Fetches one site through SiteClient.getSite, sending both siteId and remoteId, parses the body
 * into a ProviderProfile on the background thread and passes it to onProviderDetailsReceived. A
 * failed request goes to onTaskFailed instead, and a null callback suppresses every report.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

public class GetSiteByIdTask extends BaseRequestTask {
	private String siteId;
	private String remoteId;
	private ProviderProfile site;
	private ProviderDetailsCallback callback;
	
	public GetSiteByIdTask(SiteRecord request, String siteId, String remoteId, ProviderDetailsCallback callback) {
		super(request, JobTaskType.GetSiteById);
		this.siteId = siteId;
		this.remoteId = remoteId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new SiteClient(super.request).getSite(siteId, remoteId);
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		// site is written here and read in onPostExecute; AsyncTask makes doInBackground's writes
		// visible there.
		if (!JsonHttpHelper.isFailure(result)) {
			this.site = SiteClient.parseProvider(result.getBody());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			this.callback.onProviderDetailsReceived(this.site);
		}
	}

}
