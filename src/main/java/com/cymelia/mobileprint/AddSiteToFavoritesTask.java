/*
 * Adds a site to the user's favorites on a background thread and reports to a RequestCallback.
 * Start fires in onPreExecute; afterwards failures go to onTaskFailed through the base class, and
 * only a successful result triggers onTaskFinish.
 */
package com.cymelia.mobileprint;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;

import com.valmelix.logger.Logger;

public class AddSiteToFavoritesTask extends BaseRequestTask {
	private String siteId;
	private RequestCallback callback;

	public AddSiteToFavoritesTask(SiteRecord request, String siteId, RequestCallback callback) {
		super(request, JobTaskType.AddSiteToFavorites);
		this.siteId = siteId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = null;
		
		// An UnsupportedEncodingException is only logged; response stays null and is still handed
		// to wrapResponse.
		try {
			response = new SiteClient(super.request).addFavorite(this.siteId);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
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
