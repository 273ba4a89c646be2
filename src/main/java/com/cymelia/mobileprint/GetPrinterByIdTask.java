/*
 * Looks up one printer by id through the device API. runInBackground parses the body into a single
 * result only when the wrapped response is no failure. onPostExecute reports a failure through the
 * base class or else passes the printer to onPrinterUnlocked.
 */
package com.cymelia.mobileprint;

/**
 * Fetches one printer by its id.
 */
public class GetPrinterByIdTask extends ServiceTask {
    private String printerId;
    private UnlockListener callback;
    /**
     * Null until a response that is not a failure has been parsed.
     */
    private PrintJob2 result;

    public GetPrinterByIdTask(PrinterListItem session, String printerId, UnlockListener callback) {
        super(session, TaskType.GetPrinterByPrinterId);
        this.printerId = printerId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getDeviceById(printerId));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = PrinterJsonParser.parseDevice(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            // The parsed printer is delivered through onPrinterUnlocked even though this is a
            // plain lookup by id.
            callback.onPrinterUnlocked(result);
        }
    }
}
