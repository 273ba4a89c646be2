/*
 * Searches sites by name near a Location, parses the result into a PrintProvider list in the
 * background and delivers it through onProvidersReceived. Notification follows the base class:
 * start before the request, then either the failure report or the list.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import java.util.List;

import org.apache.http.HttpResponse;

public class GetSitesByNameTask extends BaseRequestTask {
	private Location location;
	private List<PrintProvider> sites;
	private String name;
	private ProviderListCallback callback;

	public GetSitesByNameTask(SiteRecord request, Location location, String name, ProviderListCallback callback) {
		super(request, JobTaskType.GetSitesByName);
		this.location = location;
		this.name = name;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = this.sendSearch();
		SiteSearchResult result = JsonHttpHelper.wrapResponse(response);
		if (!JsonHttpHelper.isFailure(result)) {
			// Left null on failure; onResult reports the error and skips delivery.
			this.sites = SiteClient.parseSites(result.getBody());
		}
		
		return result;
	}

	/**
	 * Builds a fresh SiteClient from the task's SiteRecord for each search and passes location and
	 * name through unchanged.
	 */
	private HttpResponse sendSearch() {
		SiteClient siteClient = new SiteClient(super.request);
		return siteClient.searchByName(this.location, this.name);
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			this.callback.onProvidersReceived(this.sites);
		}
	}
}
