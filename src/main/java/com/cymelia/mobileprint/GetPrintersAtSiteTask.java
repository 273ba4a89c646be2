/*
 * Fetches the printers that belong to one site. runInBackground asks the device API for that site
 * id and parses the printer list only when the wrapped response is no failure. onPostExecute lets
 * the base class report a failure, otherwise it calls onPrintersFound with the list.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Fetches the printers of one site.
 */
public class GetPrintersAtSiteTask extends ServiceTask {
    private String siteId;
    private PrintersListener callback;
    /**
     * Filled only by a response that is not a failure; otherwise it stays null.
     */
    private List<PrintJob2> result;

    public GetPrintersAtSiteTask(PrinterListItem session, String siteId, PrintersListener callback) {
        super(session, TaskType.GetPrintersAtSite);
        this.siteId = siteId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getDevicesBySite(siteId));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = PrinterJsonParser.parseDeviceList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            // Runs only when a callback exists and the base class reported no failure.
            callback.onPrintersFound(result);
        }
    }
}
