/*
 * Finds the printers within a range of a location. The range and its unit are sent together with
 * the position. runInBackground asks the device API and parses the list only when the response is
 * no failure. onPostExecute reports a failure through the base class or passes the printers to
 * onPrintersFound.
 */
package com.cymelia.mobileprint;

import android.location.Location;
import java.util.List;

/**
 * Fetches the printers within range of a position.
 */
public class GetPrintersInRangeTask extends ServiceTask {
    private Location location;
    /**
     * The distance is read in the given unit; a range of 10 with MILES is sent together with that
     * unit.
     */
    private Integer range;
    private DistanceUnit unit;
    private PrintersListener callback;
    /**
     * Null when the search failed, so onPostExecute must not deliver it then.
     */
    private List<PrintJob2> result;

    public GetPrintersInRangeTask(PrinterListItem session, Location location, Integer range, DistanceUnit unit, PrintersListener callback) {
        super(session, TaskType.GetPrintersInRange);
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
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.searchDevicesNearby(location, range, unit));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = PrinterJsonParser.parseDeviceList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        // The callback check comes first, so a task without a listener skips the failure report as
        // well.
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onPrintersFound(result);
        }
    }
}
