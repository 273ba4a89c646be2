/*
 * Fetches one preview page as a ServiceTask. onPreExecute signals the start, and runInBackground
 * asks the preview service for that page of fileId within sessionId. onPostExecute passes the
 * stream to the listener unless a failure is reported. The constructor arguments are the only
 * state the steps share.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

/**
 * Downloads one preview page as an image and hands over its unread stream.
 */
public class PreviewImageTask extends ServiceTask {
    private String fileId;
    private String sessionId;
    private int page;
    private DownloadListener callback;

    public PreviewImageTask(PrinterListItem session, String fileId, String sessionId, int page, DownloadListener callback) {
        super(session, TaskType.GetPreviewImage);
        this.fileId = fileId;
        this.sessionId = sessionId;
        this.page = page;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.notifyTaskStart(callback);
    }

    @Override
    protected SiteSearchResult runInBackground(Void... params) {
        SiteSearchResult result = null;
        // Any exception is logged and the result stays null, and that null value goes to
        // onPostExecute.
        try {
            result = JsonHttpHelper.toDownloadResult(new PreviewService(session).getPreviewImage(fileId, sessionId, page));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(SiteSearchResult result) {
        // With no callback nothing is reported; onDownloaded runs only when notifyFailureIfAny
        // returns false.
        if (callback != null && !super.notifyFailureIfAny(result, callback)) {
            callback.onDownloaded(result.getStream());
        }
    }
}
