/*
 * Adds one printer to the favourites through DeviceApi on a background thread and tells a
 * FinishedListener when it is done. The start is announced before the call. Afterwards the wrapped
 * response is checked, and onFinished fires only when a listener exists and no failure was
 * reported.
 */
package com.cymelia.mobileprint;

public class AddFavoriteTask extends ServiceTask {

    private String printerId;
    private FinishedListener callback;

    public AddFavoriteTask(PrinterListItem session, String printerId, FinishedListener callback) {
        super(session, TaskType.AddPrinterToFavorites);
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
        return JsonHttpHelper.wrapResponse(service.addFavorite(printerId));
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onFinished();
        }
    }

}
