/*
 * Asks the server whether a printer can be unlocked with the given value, parses the device it
 * returns, and hands that device to an UnlockListener.
 */
package com.cymelia.mobileprint;

public class CanUnlockTask extends ServiceTask {

    private String printerId;
    private UnlockListener callback;
    /**
     * Set on the background thread only when the response is not a failure, then read on the main
     * thread in handleResult, so it stays null otherwise.
     */
    private PrintJob2 printer;

    public CanUnlockTask(PrinterListItem session, String printerId, UnlockListener callback) {
        super(session, TaskType.CanUnlockPrinterTask);
        // canUnlockWithPin sends this value as the pin query parameter.
        this.printerId = printerId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... v) {
        DeviceApi service = new DeviceApi(session);
        SiteSearchResult result = JsonHttpHelper.wrapResponse(service.canUnlockWithPin(printerId));
        if (!JsonHttpHelper.isFailure(result)) {
            printer = PrinterJsonParser.parseDevice(result.getBody());
        }
        return result;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onPrinterUnlocked(printer);
        }
    }

}
