/*
 * Deletes one device from the user's favourites through DeviceApi on a background thread.
 * ServiceTask supplies the session and the start and failure notifications. onFinished runs only
 * when a callback is present and notifyFailureIfAny returns false.
 */
package com.cymelia.mobileprint;

/**
 * Removes a printer from the favourites.
 */
public class RemoveFavoriteTask extends ServiceTask {
    private String deviceId;
    private FinishedListener callback;

    public RemoveFavoriteTask(PrinterListItem session, String deviceId, FinishedListener callback) {
        super(session, TaskType.RemovePrinterFromFavorites);
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        DeviceApi api = new DeviceApi(session);
        return JsonHttpHelper.wrapResponse(api.deleteFavorite(deviceId));
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onFinished();
        }
    }
}
