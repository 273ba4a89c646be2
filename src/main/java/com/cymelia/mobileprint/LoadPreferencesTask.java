/*
 * Loads the user's print preferences as a ServiceTask. onPreExecute signals the start, and
 * runInBackground calls the configuration API. On success it parses the body into result, and that
 * field carries the parsed value from the background step to the post step. onPostExecute hands
 * result to the listener unless a failure is reported.
 */
package com.cymelia.mobileprint;

/**
 * Fetches the print preferences of the user.
 */
public class LoadPreferencesTask extends ServiceTask {
    private ConfigListener callback;
    private PrintPreferences result;

    public LoadPreferencesTask(PrinterListItem session, ConfigListener callback) {
        super(session, TaskType.LoadUserPreferences);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        ConfigurationApi api = new ConfigurationApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getUserPreferences());

        // Parsing is skipped on failure, so result stays null then.
        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = SupportInfoParser.parsePrintPreferences(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        // With no callback nothing is reported; onConfigReady runs only when notifyFailureIfAny
        // returns false.
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onConfigReady(result);
        }
    }
}
