/*
 * Fetches one printer's status from the device API and reports it through an ErrorListener.
 * runInBackground parses the body into a SearchRequest only when the response is no failure.
 * onPostExecute reports a failure through the base class or else splits that object into two
 * values for onError.
 */
package com.cymelia.mobileprint;

/**
 * Fetches the status of one printer: its status type and text.
 */
public class GetPrinterStatusTask extends ServiceTask {
    private String printerId;
    private ErrorListener callback;
    /**
     * Holds the parsed status; set only after a response that is not a failure.
     */
    private SearchRequest result;

    public GetPrinterStatusTask(PrinterListItem session, String printerId, ErrorListener callback) {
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
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getDeviceStatus(printerId));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = PrinterJsonParser.parseStatus(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            // The parsed status is passed as two arguments, getPageIndex first and then getQuery.
            callback.onError(result.getPageIndex(), result.getQuery());
        }
    }
}
