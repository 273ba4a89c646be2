/*
 * Loads the service configuration and hands the parsed support info to an ItemListener.
 * runInBackground calls the configuration API and parses the body with SupportInfoParser unless
 * the response is a failure. onPostExecute forwards a failure through the base class or else calls
 * onItemRetrieved.
 */
package com.cymelia.mobileprint;

/**
 * Fetches the service configuration: support info and supported file types.
 */
public class GetPrinterTask extends ServiceTask {
    private ItemListener callback;
    /**
     * Null whenever the configuration response failed.
     */
    private ServiceEndpoints result;

    public GetPrinterTask(PrinterListItem session, ItemListener callback) {
        super(session, TaskType.GetConfiguration);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        ConfigurationApi api = new ConfigurationApi(session);
        SiteSearchResult httpResult = JsonHttpHelper.wrapResponse(api.getConfiguration());

        if (!JsonHttpHelper.isFailure(httpResult)) {
            result = SupportInfoParser.parseSupportInfo(httpResult.getBody());
        }

        return httpResult;
    }

    @Override
    protected void onPostExecute(SiteSearchResult httpResult) {
        // Nothing is delivered when no callback was given.
        if (callback != null && !super.notifyFailureIfAny(httpResult, callback)) {
            callback.onItemRetrieved(result);
        }
    }
}
