/*
 * Sends an acknowledgement for one identifier to the job service on a background thread and
 * reports start, failure or completion to a CompletionListener. onPreExecute announces the start,
 * runInBackground makes the call, and onPostExecute passes the wrapped response to handleResult.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

public class AcknowledgeTask extends ServiceTask {

    private String identifier;
    private CompletionListener callback;
    
    public AcknowledgeTask(PrinterListItem session, String identifier, CompletionListener callback) {
        super(session, TaskType.Acknowledged);
        this.identifier = identifier;
        this.callback = callback;
    }
    
    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... v) {
        SiteSearchResult result = null;
        
        try {
            JobService2 service = new JobService2(session);
            result = JsonHttpHelper.wrapResponse(service.updateResource(identifier));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        handleResult(result);
    }

    protected void handleResult(SiteSearchResult result) {
        if (callback != null && !notifyFailureIfAny(result, callback)) {
            callback.onComplete();
        }
    }
    
}
