/*
 * Searches devices by text on a background thread, parses the list when the request succeeds, and
 * hands the list to the PrintersListener. The printers field carries the parsed list from
 * runInBackground to handleResult.
 */
package com.cymelia.mobileprint;

import java.util.List;

public class SearchPrintersTask extends ServiceTask {
    private String searchText;
    private PrintersListener callback;
    private List<PrintJob2> printers;

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.searchDevicesByQuery(searchText, 0));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            // When the request fails, printers is never assigned and stays null.
            printers = PrinterJsonParser.parseDeviceList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        // The list is delivered only when a callback is set and notifyFailureIfAny returns false.
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onPrintersFound(printers);
        }
    }

    public SearchPrintersTask(PrinterListItem printer, String searchText, PrintersListener callback) {
        super(printer, TaskType.SearchPrinters);
        this.searchText = searchText;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }
}
