/*
 * Removes a site from the user's favorites in the background. The callback is told of the start,
 * then of either the failure, via handleResult, or the finish; nothing is reported to a null
 * callback.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

public class RemoveSiteFromFavoritesTask extends BaseRequestTask {
	private String siteId;
	private RequestCallback callback;

	public RemoveSiteFromFavoritesTask(SiteRecord request, String siteId, RequestCallback callback) {
		super(request, JobTaskType.RemoveSiteFromFavorites);
		this.siteId = siteId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		// No result body is parsed; success is judged only from the wrapped response.
		HttpResponse response = new SiteClient(super.request).removeFavorite(this.siteId);
		return JsonHttpHelper.wrapResponse(response);
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			super.notifyFinish(callback);
		}
	}
}
