/*
 * Asks the site API for sites near a location and hands the parsed list to an ItemsListener.
 * runInBackground sends the search and fills the result field only when the response is no
 * failure. onPostExecute then either reports the failure through the base class or passes that
 * field to onItemsRetrieved.
 */
package com.cymelia.mobileprint;

import android.location.Location;
import java.util.List;

/**
 * Fetches the sites within range of a position.
 */
public class FindSitesInRangeTask extends ServiceTask {
    private Location location;
    private Integer range;
    private DistanceUnit unit;
    private ItemsListener callback;
    /**
     * Set only after a response that is not a failure, and read in onPostExecute.
     */
    private List<DeviceDetails> result;

    public FindSitesInRangeTask(PrinterListItem session, Location location, Integer range, DistanceUnit unit, ItemsListener callback) {
        super(session, TaskType.GetSitesInRange);
        this.location = location;
        this.range = range;
        this.unit = unit;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        SiteApi api = new SiteApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.searchSitesNearby(location, range, unit));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = SiteJsonParser.parseSiteList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        // A null callback is told nothing, although the search is still sent.
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onItemsRetrieved(result);
        }
    }
}
