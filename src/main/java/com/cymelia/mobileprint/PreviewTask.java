package com.cymelia.mobileprint;

/**
 * Asks the service to render preview pages of a document and reports the preview id and page
 * count on the thread that runs it. It can be run again, e.g. while the pages are not ready.
 */
public class PreviewTask implements Runnable {
    private PrinterListItem session;
    private String documentId;
    private PreviewJson json;
    private ValueListener callback;

    public PreviewTask(PrinterListItem session, String documentId, PreviewJson json, ValueListener callback) {
        this.session = session;
        this.documentId = documentId;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onTaskStart(TaskType.GeneratePreview);
        }
        SiteSearchResult result = JsonHttpHelper.wrapResponse(new PreviewService(session).generatePreview(documentId, json));
        if (callback == null) {
            return;
        }
        if (JsonHttpHelper.isFailure(result)) {
            callback.onTaskFailed(TaskType.GeneratePreview, ServiceError.fromResponse(result));
        } else {
            callback.onValue(PreviewParser.parsePreviewInfo(result.getBody()));
        }
    }
}
