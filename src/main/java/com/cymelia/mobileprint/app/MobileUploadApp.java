/*
 * Sends upload events to one listener held in its own field, then to any number of registered
 * listeners, and keeps the upload notifications in the status bar. Subclasses implement getApp and
 * initUploadListener, and initUploads only runs initUploadListener. releaseUploads drops every
 * registered listener and job callback and cancels the app's notifications. Progress and result
 * notifications are posted under the upload id as tag, so a result replaces the progress entry for
 * the same id. The results list is shared by all result notifications and is emptied only by
 * onNotificationCleared.
 */
package com.cymelia.mobileprint.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.HomeAct;
import com.cymelia.mobileprint.JobCallback;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.UploadListener;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the application: upload bookkeeping. Upload progress goes to the registered
 * UploadListeners and to a notification whose tab tag ("_documents", "_public") names the
 * screen it opens; clearing a notification is announced with the notification_cleared action.
 * The print screen's uploads and submitted jobs reach the listeners and JobCallbacks through it.
 */
public abstract class MobileUploadApp extends Application implements UploadListener {

    static String TAG = "MobileUploadApp";

    // Notification defaults of a finished upload, and the extra that carries its tab tag
    public static final int RESULT_NOTIFICATION_STYLE = Notification.DEFAULT_ALL;
    /**
     * Key of the extra on the intent that opens HomeAct; createNotification stores the tab tag
     * under whichever key it is given, and showProgressNotification always passes this one.
     */
    public static final String RESULT_NOTIFICATION_EXTRA = "_notification_tab";

    /**
     * Held apart from uploadListeners and always placed first by getUploadListeners; only
     * setUploadListener changes it, and releaseUploads leaves it in place.
     */
    private UploadListener uploadListener;
    /**
     * Kept free of duplicates by addUploadListener; recordPrintJob reaches only these, not
     * uploadListener.
     */
    private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
    private final List<JobCallback> jobCallbacks = new ArrayList<JobCallback>();
    // Finished uploads the result notification lists until the user clears it
    private final List<String> results = new ArrayList<String>();

    abstract MobilePrintApplication getApp();

    abstract void initUploadListener();

    void initUploads() {
        initUploadListener();
    }

    /**
     * Clears both registrations and every notification, but not uploadListener or results, so a
     * later result notification still lists the lines recorded before.
     */
    void releaseUploads() {
        uploadListeners.clear();
        jobCallbacks.clear();
        ((NotificationManager) LockSmithWrapper.getSystemServiceCompat(this, Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    void setUploadListener(UploadListener listener) {
        uploadListener = listener;
    }

    /**
     * The contains check ignores a second add of the same listener, so one remove is always enough
     * to drop it.
     */
    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener))
            uploadListeners.add(listener);
    }

    public void removeUploadListener(UploadListener listener) {
        uploadListeners.remove(listener);
    }

    public void addJobCallback(JobCallback callback) {
        if (!jobCallbacks.contains(callback))
            jobCallbacks.add(callback);
    }

    public void removeJobCallback(JobCallback callback) {
        jobCallbacks.remove(callback);
    }

    /** The notifications' listener, then the registered ones. */
    private List<UploadListener> getUploadListeners() {
        // Iterating a copy lets a listener add or remove itself during a callback without a
        // ConcurrentModificationException on the live list.
        List<UploadListener> listeners = new ArrayList<UploadListener>(uploadListeners);
        listeners.add(0, uploadListener);
        return listeners;
    }

    /**
     * Each of the three UploadListener methods passes its event on unchanged, in the order from
     * getUploadListeners.
     */
    @Override
    public void onProgressUpdated(String name, String id, Date date, double progress, AppServices.ProgressInfo progressInfo) {
        for (UploadListener listener : getUploadListeners()) {
            listener.onProgressUpdated(name, id, date, progress, progressInfo);
        }
    }

    @Override
    public void onUploadSuccessful(Job job, List<JobPart> parts, AppServices.ProgressInfo progressInfo) {
        for (UploadListener listener : getUploadListeners()) {
            listener.onUploadSuccessful(job, parts, progressInfo);
        }
    }

    @Override
    public void onUploadFailed(String name, String id, Date date, AppServices.ProgressInfo progressInfo) {
        for (UploadListener listener : getUploadListeners()) {
            listener.onUploadFailed(name, id, date, progressInfo);
        }
    }

    /** A print site took a job: the job callbacks follow it. */
    public void onSubmitJob(String jobName, String jobUri, String jobId, String localId) {
        // Also a copy, so a callback may remove itself while the jobs are announced.
        for (JobCallback callback : new ArrayList<JobCallback>(jobCallbacks)) {
            callback.onSubmitJob(jobName, jobUri, jobId, localId);
        }
    }

    /**
     * Records the progress of a print job: the registered listeners hear of it and the progress
     * notification shows it under the given tab.
     */
    public void recordPrintJob(String name, String jobId, double progress, String text, String status, String tabTag) {
        // Unlike the UploadListener callbacks, uploadListener is skipped here; each event is
        // stamped with the current time and UploadAndPrint.
        for (UploadListener listener : new ArrayList<UploadListener>(uploadListeners)) {
            listener.onProgressUpdated(name, jobId, new Date(), progress, AppServices.ProgressInfo.UploadAndPrint);
        }
        // Argument order puts status into the text slot and text into the subText slot, so status
        // becomes the content text and text the sub text.
        showProgressNotification(name, jobId, progress, status, text, tabTag);
    }

    /**
     * progress is a fraction; for example 0.42 gives setProgress(100, 42). The cast truncates, so
     * 0.999 shows 99. The notification stays ongoing, and cannot be swiped away, until progress
     * reaches 1.0.
     */
    void showProgressNotification(String name, String id, double progress, String text, String subText, String tabTag) {
        Notification.Builder builder = createNotification(name, id, tabTag, RESULT_NOTIFICATION_EXTRA)
                .setContentText(text)
                .setSubText(subText)
                .setOngoing(progress < 1.0)
                .setProgress(100, (int) (progress * 100), false);
        notify(id, builder.build());
    }

    void showResultNotification(String title, String name, String status, String id, String tabTag, int style, String extra) {
        // Each call appends a line and the inbox shows every line since the last clear; with two
        // finished uploads, the second notification lists both.
        results.add(name + ": " + status);
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        for (String line : results) {
            inbox.addLine(line);
        }
        // Auto-cancel removes the notification when the user taps it and opens the screen.
        Notification.Builder builder = createNotification(title, id, tabTag, extra)
                .setContentText(name)
                .setSubText(status)
                .setDefaults(style)
                .setStyle(inbox)
                .setAutoCancel(true);
        notify(id, builder.build());
    }

    /**
     * The user cleared a notification: the list of finished uploads starts over.
     */
    public void onNotificationCleared() {
        results.clear();
    }

    private Notification.Builder createNotification(String title, String id, String tabTag, String extra) {
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeAct forward rather than stacking a new
        // one; the tab tag travels under the extra key the caller gives.
        Intent open = new FPIntent(this, HomeAct.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(extra, tabTag);
        // The request code comes from the id's hash, so uploads with different ids keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT makes a later notification for the same id replace
        // the tab extra. Every null id shares request code 0.
        int requestCode = id != null ? id.hashCode() : 0;
        return new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, requestCode, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(this, requestCode,
                        new FPIntent(getString(R.string.notification_cleared)), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The id is the tag and 0 the number, so posting again for the same id replaces the earlier
     * notification.
     */
    private void notify(String id, Notification notification) {
        ((NotificationManager) LockSmithWrapper.getSystemServiceCompat(this, Context.NOTIFICATION_SERVICE))
                .notify(id, 0, notification);
    }
}
