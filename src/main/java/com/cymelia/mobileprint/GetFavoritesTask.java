/*
 * Fetches the user's favorite sites in the background, parses them into PrintProvider objects
 * there, and hands the list to a ProviderListCallback on the UI thread. The favorites field is the
 * hand-off between the two threads.
 */
package com.cymelia.mobileprint;

import java.util.List;

import org.apache.http.HttpResponse;

public class GetFavoritesTask extends BaseRequestTask {
	private List<PrintProvider> favorites;
	private ProviderListCallback callback;
	
	public GetFavoritesTask(SiteRecord request, ProviderListCallback callback) {
		super(request, JobTaskType.GetFavorites);
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new SiteClient(super.request).getFavorites();
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		// Parsing only on success leaves favorites null on failure; onResult then reports the
		// error instead of the list.
		if (!JsonHttpHelper.isFailure(result)) {
			this.favorites = SiteClient.parseSites(result.getBody());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			this.callback.onProvidersReceived(this.favorites);
		}
	}

}
