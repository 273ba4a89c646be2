/*
 * Fetches the user's favourite printers from the device API. runInBackground parses the body into
 * the result field unless the wrapped response is a failure. onPostExecute lets the base class
 * report a failure and otherwise calls onPrintersFound with that list.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Fetches the favourite printers of the user.
 */
public class GetFavoritePrintersTask extends ServiceTask {
    private PrintersListener callback;
    /**
     * Stays null after a failed response.
     */
    private List<PrintJob2> result;

    public GetFavoritePrintersTask(PrinterListItem session, PrintersListener callback) {
        super(session, TaskType.GetFavoritePrinters);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getFavorites());

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = PrinterJsonParser.parseDeviceList(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        // With no callback the outcome is dropped.
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onPrintersFound(result);
        }
    }
}
