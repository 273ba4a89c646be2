/*
 * Unlocks one device by id and pin on a background thread, parses the returned device on success,
 * and passes it to the UnlockListener. The printer field holds that parsed device and is separate
 * from the constructor's printer argument.
 */
package com.cymelia.mobileprint;

public class UnlockPrinterTask extends ServiceTask {
    private String printerId;
    private String pin;
    private UnlockListener listener;
    private PrintJob2 printer;

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.unlockDevice(printerId, pin));

        if (!JsonHttpHelper.isFailure(httpResult)) {
            printer = PrinterJsonParser.parseDevice(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (listener != null && !super.notifyFailureIfAny(result, listener)) {
            // Runs only when a listener is set and notifyFailureIfAny returns false. If the
            // request failed, printer stays null.
            listener.onPrinterUnlocked(printer);
        }
    }

    public UnlockPrinterTask(PrinterListItem printer, String printerId, String pin, UnlockListener listener) {
        super(printer, TaskType.UnlockPrinterTask);
        this.printerId = printerId;
        this.pin = pin;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(listener);
    }
}
