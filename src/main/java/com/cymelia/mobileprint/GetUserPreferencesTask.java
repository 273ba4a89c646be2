/*
 * Background task that sends the stored PrintPreferences through
 * ConfigurationApi.setUserPreferences on the task's session and returns the wrapped HTTP response.
 * The request is fixed when the task is constructed.
 */
package com.cymelia.mobileprint;

public class GetUserPreferencesTask extends ServiceTask {
    private PrintPreferences request;

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        ConfigurationApi api = new ConfigurationApi(session);
        return JsonHttpHelper.wrapResponse(api.setUserPreferences(request));
    }

    public GetUserPreferencesTask(PrinterListItem printer, PrintPreferences request) {
        super(printer, TaskType.GetUserPreferences);
        this.request = request;
    }
}
