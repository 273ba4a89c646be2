/*
 * Searches the sites near a location through SiteClient, either across all providers or for one
 * provider. executeRequest picks the search call, wraps the response and parses the sites only
 * when the response is no failure. onPostExecute lets the base class handle a failure and
 * otherwise calls onProvidersReceived.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import java.util.List;

/**
 * Searches the public-print sites within range of a position, of one provider when given.
 */
public class GetSitesInRangeTask extends BaseRequestTask {
	private Location location;
	private Integer range;
	private DistanceUnit unit;
	private String providerId;
	private ProviderListCallback callback;
	private List<PrintProvider> sites;

	public GetSitesInRangeTask(SiteRecord request, Location location, Integer range, DistanceUnit unit, ProviderListCallback callback) {
		// Delegates with a null provider, which searches across all providers.
		this(request, location, range, unit, null, callback);
	}

	public GetSitesInRangeTask(SiteRecord request, Location location, Integer range, DistanceUnit unit, String providerId, ProviderListCallback callback) {
		super(request, JobTaskType.GetSitesInRange);
		this.location = location;
		this.range = range;
		this.unit = unit;
		this.providerId = providerId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		SiteClient siteClient = new SiteClient(super.request);
		// A null providerId picks searchNearby; any other value, such as "p1", picks
		// searchNearbyByProvider with that id.
		SiteSearchResult result = JsonHttpHelper.wrapResponse(providerId == null
				? siteClient.searchNearby(location, range, unit)
				: siteClient.searchNearbyByProvider(location, range, unit, providerId));
		if (!JsonHttpHelper.isFailure(result)) {
			// Left null when the response is a failure.
			sites = SiteClient.parseSites(result.getBody());
		}
		return result;
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		// With no callback, neither the failure nor the sites are reported.
		if (callback != null && !super.handleResult(result, callback)) {
			callback.onProvidersReceived(sites);
		}
	}
}
