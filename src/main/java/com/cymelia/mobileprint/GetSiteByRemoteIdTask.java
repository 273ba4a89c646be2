/*
 * Looks a site up by its remote id through SiteClient.searchByRemoteId and parses the response as
 * a single ProviderProfile, delivered with onProviderDetailsReceived. It follows the same start,
 * failure and success sequence as GetSiteByIdTask, which delivers the same type to the same
 * callback.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

public class GetSiteByRemoteIdTask extends BaseRequestTask {
	private String remoteId;
	private ProviderProfile site;
	private ProviderDetailsCallback callback;
	
	public GetSiteByRemoteIdTask(SiteRecord request, String remoteId, ProviderDetailsCallback callback) {
		super(request, JobTaskType.GetSiteByRemoteId);
		this.remoteId = remoteId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new SiteClient(super.request).searchByRemoteId(remoteId);
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		// On failure the site stays null and is never delivered.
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
