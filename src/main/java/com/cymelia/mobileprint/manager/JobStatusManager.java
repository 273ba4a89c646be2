/*
 * Keeps one shared, newest-first list of at most ten print-job items and reports its visible
 * subset to a single JobHistoryListener after each change. The list is fed by device events
 * delivered as Handler messages, by direct add, update and remove calls, and by cloud history.
 * start2 launches three polling threads: local job refresh every 8 s, cloud history fetch every 15
 * s and public print-site status every 15 s. stop only clears their flags, so each thread finishes
 * its current pass. loadJobs and saveJobs keep the list across restarts in a serialized file.
 */
package com.cymelia.mobileprint.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DownloadRequest;
import com.cymelia.mobileprint.JobStatusPoller;
import com.cymelia.mobileprint.TaskCallbacks;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.JobListItem;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.mobileprint.utils.FileStorage;
import com.cymelia.mobileprint.utils.ListUtils;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class JobStatusManager extends Handler {
    private final MobilePrintApplication app;
    private final String jobStatusFileName = "jobStatus.ser";

    private static JobStatusManager instance;
    /**
     * Static, so every user of the singleton sees the same list; the constructor and loadJobs
     * replace it rather than clearing it.
     */
    private static List<JobListItem> jobs;

    /**
     * Enforced by trimJobs, which drops from the end; new items go to index 0, so the
     * earliest-inserted items are dropped first.
     */
    private final int maxJobs = 10;
    private final int localPollIntervalMs = 8000;
    /**
     * Shared by CloudJobPoller and CloudHistorySync as the sleep between passes.
     */
    private final int cloudPollIntervalMs = 15000;

    private LocalJobUpdater localUpdater;
    private CloudHistorySync historySync;
    private CloudJobPoller cloudPoller;
    private JobHistoryListener listener;

    /**
     * Creates the instance on first call; the constructor reads the app from AppState, so AppState
     * must already hold it.
     */
    public static JobStatusManager getInstance() {
        if (instance == null) {
            instance = new JobStatusManager();
        }
        return instance;
    }

    private JobStatusManager() {
        this.app = AppState.getInstance().getApp();
        jobs = new ArrayList<JobListItem>();
    }

    public void setListener(JobHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Each poller is a new Thread and runs until stop clears its flag.
     */
    public void start2() {
        localUpdater = new LocalJobUpdater();
        localUpdater.start();
        historySync = new CloudHistorySync();
        historySync.start();
        cloudPoller = new CloudJobPoller();
        cloudPoller.start();
    }

    /**
     * Threads that have already ended stay in their fields; only live ones are flagged and
     * cleared. shutdown does not interrupt, so a thread exits only after its current sleep.
     */
    public void stop() {
        if (localUpdater != null && localUpdater.isAlive()) {
            localUpdater.shutdown();
            localUpdater = null;
        }
        if (historySync != null && historySync.isAlive()) {
            historySync.shutdown();
            historySync = null;
        }
        if (cloudPoller != null && cloudPoller.isAlive()) {
            cloudPoller.shutdown();
            cloudPoller = null;
        }
    }

    /**
     * Runs after every change; the listener gets the filtered visible list, not the full one.
     */
    private void notifyHistoryUpdated() {
        if (listener != null) {
            listener.onJobHistoryUpdated((ArrayList<JobListItem>) getVisibleJobs());
        }
    }

    /**
     * Matches by job id, ignoring case. Device-type items are only hidden, so a later cloud merge
     * still finds them and copies the hidden flag across; other items are removed outright. The
     * listener is notified even when nothing matched.
     */
    public void removeJob(final JobListItem job) {
        JobListItem foundJob = ListUtils.findFirst(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.jobId.equalsIgnoreCase(job.jobId));
            }
        });
        if (foundJob != null) {
            if (foundJob.deviceType == DisplayableDevice.DeviceType.Device) {
                foundJob.hidden = true;
            } else {
                jobs.remove(foundJob);
            }
        }
        notifyHistoryUpdated();
    }

    /**
     * An existing id only gets its status changed, and name and date are ignored; otherwise a
     * Document item of device type Device goes to the front. A null jobId never matches, so each
     * such call adds a new item.
     */
    public void addDocumentJob(final String jobId, String name, Date date, int status) {
        JobListItem existingJob = ListUtils.findFirst(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && jobId != null && item.jobId.equalsIgnoreCase(jobId));
            }
        });
        if (existingJob != null) {
            // updateJobStatus already trims and notifies, so on this path the listener is notified
            // twice.
            updateJobStatus(jobId, status);
        } else {
            jobs.add(0, new JobListItem(jobId, name, date, status, JobListItem.ItemType.Document, DisplayableDevice.DeviceType.Device, null));
        }
        trimJobs();
        notifyHistoryUpdated();
    }

    /**
     * Unknown ids change nothing, but the list is still trimmed and the listener notified.
     */
    public void updateJobStatus(final String jobId, int status) {
        JobListItem existingJob = ListUtils.findFirst(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.jobId.equalsIgnoreCase(jobId));
            }
        });
        if (existingJob != null) {
            existingJob.status = status;
        }
        trimJobs();
        notifyHistoryUpdated();
    }

    /**
     * An item with a jobId matches on case-insensitive id; an item without one matches by name and
     * then takes the new jobId. A match keeps its uri, remoteId, type and date; only a new item
     * gets those values.
     */
    public void upsertJob(final String jobId, String name, Date date, int status, String uri, String remoteId, JobListItem.ItemType type, DisplayableDevice.DeviceType deviceType) {
        JobListItem existingJob = ListUtils.findFirst(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null ? item.jobId.equalsIgnoreCase(jobId) : item.name.equalsIgnoreCase(name));
            }
        });
        if (existingJob != null) {
            existingJob.jobId = jobId;
            existingJob.status = status;
        } else {
            JobListItem newJob = new JobListItem(jobId, name, date, status, type, deviceType, null);
            newJob.uri = uri;
            newJob.remoteId = remoteId;
            jobs.add(0, newJob);
        }
        trimJobs();
        notifyHistoryUpdated();
    }

    /**
     * Called from handleJobEvent with a device event's status. New items are Local Job items
     * carrying the printer address and device job id that LocalJobUpdater later sends back to the
     * printing manager.
     */
    private synchronized void addLocalJob(final String jobId, String name, Date date, int status, int deviceJobId, String printerAddress) {
        JobListItem existingJob = ListUtils.findFirst(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.jobId.equalsIgnoreCase(jobId));
            }
        });
        if (existingJob != null) {
            existingJob.status = status;
        } else {
            JobListItem newJob = new JobListItem(jobId, name, date, status, JobListItem.ItemType.Job, DisplayableDevice.DeviceType.Local, printerAddress);
            newJob.deviceJobId = deviceJobId;
            jobs.add(0, newJob);
        }
        trimJobs();
        notifyHistoryUpdated();
    }

    /**
     * Example: with 12 items, those at indexes 11 and then 10 are removed, leaving 10.
     */
    private void trimJobs() {
        if (jobs != null) {
            while (jobs.size() > maxJobs) {
                jobs.remove(jobs.size() - 1);
            }
        }
    }

    /**
     * Non-cloud users see only unhidden local items; cloud users see every unhidden item of any
     * device type except those with status 116. Items without a jobId are never shown. isCloudUser
     * is read for each item at call time.
     */
    private List<JobListItem> getVisibleJobs() {
        return ListUtils.filter(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (!app.getUserInfo().isCloudUser() ? (item.jobId != null && item.deviceType == DisplayableDevice.DeviceType.Local && !item.hidden) : (item.jobId != null && !item.hidden && item.status != 116));
            }
        });
    }

    /**
     * Returns the local jobs still worth polling: a nonzero device job id and a status other than
     * 1111 or 1108. It shares the instance lock with addLocalJob, which runs on the handler's
     * thread, while LocalJobUpdater calls this from its own thread.
     */
    private synchronized List<JobListItem> getLocalJobs() {
        return ListUtils.filter(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.deviceType == DisplayableDevice.DeviceType.Local && item.status != 1111 && item.status != 1108 && item.deviceJobId != 0);
            }
        });
    }

    /**
     * Device-type Job items are the ones mergeCloudJobs replaces with fresh history; Document
     * items from addDocumentJob are excluded and survive a merge.
     */
    private List<JobListItem> getDeviceJobs() {
        return ListUtils.filter(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.deviceType == DisplayableDevice.DeviceType.Device && item.itemType == JobListItem.ItemType.Job);
            }
        });
    }

    /**
     * Public print-site items with a uri are the ones CloudJobPoller polls.
     */
    private List<JobListItem> getPublicSiteJobs() {
        return ListUtils.filter(jobs, new ListUtils.Predicate<JobListItem>() {
            @Override
            public boolean test(JobListItem item) {
                return (item.jobId != null && item.deviceType == DisplayableDevice.DeviceType.PublicPrintSite && item.uri != null);
            }
        });
    }

    /**
     * Replaces the static list with the stored one, or with an empty list when the read yields
     * null; it returns the visible subset, and nothing is trimmed here.
     */
    public List<JobListItem> loadJobs() {
        jobs = (List<JobListItem>) FileStorage.readObject(app, jobStatusFileName);
        if (jobs == null) {
            jobs = new ArrayList<JobListItem>();
        }
        return getVisibleJobs();
    }

    /**
     * Writes the whole list, hidden items included, so hidden device jobs stay hidden after a
     * reload.
     */
    public void saveJobs() {
        FileStorage.writeObject(app, jobs, jobStatusFileName);
    }

    // device event messages from xps
    @Override
    public void handleMessage(Message msg) {
        // The job info travels in the message bundle; messages without it are ignored.
        XeroxPrintJobInfo info = (XeroxPrintJobInfo) FPIntent.getExtra(msg.getData(), "XPSCallbackHandler");
        if (info != null) {
            // Only codes 1108 to 1114 count as job events; any other what value is dropped.
            switch (msg.what) {
                case 1108:
                case 1109:
                case 1110:
                case 1111:
                case 1112:
                case 1113:
                case 1114:
                    handleJobEvent(info, msg.what);
                    break;
            }
        }
    }

    private void handleJobEvent(XeroxPrintJobInfo info, int status) {
        // Events without a job name are dropped entirely, local DB update included. Each event is
        // stamped with the current time, but an existing item keeps its first date because
        // addLocalJob only updates the status.
        if (!TextUtils.isEmpty(info.m_JobName)) {
            addLocalJob(info.m_JobId, info.m_JobName, Calendar.getInstance().getTime(), status, info.mDeviceJobId, info.mPrinterAddress);
            // Status 1114 updates the list but is not forwarded to updateLocalDB.
            if (status != 1114 && listener != null) {
                listener.updateLocalDB(info, String.valueOf(status));
            }
        }
    }

    /**
     * Every localPollIntervalMs, asks the printing manager for fresh status on each pollable local
     * job.
     */
    private class LocalJobUpdater extends Thread {
        private volatile boolean running = true;

        public LocalJobUpdater() {
        }

        @Override
        public void run() {
            // An interrupt is only logged and the loop goes on; it ends only when shutdown clears
            // running.
            while (running == true) {
                if (!getLocalJobs().isEmpty()) {
                    sendJobInfoUpdates();
                }
                try {
                    Thread.sleep(localPollIntervalMs);
                } catch (InterruptedException e) {
                    Logger.printStackTrace(e);
                }
            }
        }

        public void shutdown() {
            running = false;
        }

        private void sendJobInfoUpdates() {
            List<JobListItem> localJobs = getLocalJobs();
            if (localJobs != null && localJobs.size() > 0) {
                for (JobListItem localJob : localJobs) {
                    // Rebuilds the job info from the fields that addLocalJob stored on the item.
                    XeroxPrintJobInfo jobInfo = new XeroxPrintJobInfo(localJob.jobId, localJob.name, localJob.printerAddress, localJob.deviceJobId);
                    app.getPrintingManager().InitiateJobInfoUpdate(jobInfo);
                }
            }
        }
    }

    /**
     * For cloud users, starts one JobStatusPoller thread per public print-site job every
     * cloudPollIntervalMs; each poller reports back through onStatusUpdate.
     */
    private class CloudJobPoller extends Thread implements DownloadRequest {
        private volatile boolean running = true;

        public CloudJobPoller() {
        }

        @Override
        public void run() {
            while (running == true) {
                if (!getPublicSiteJobs().isEmpty() && app.getUserInfo().isCloudUser()) {
                    refreshPublicJobs();
                }
                try {
                    Thread.sleep(cloudPollIntervalMs);
                } catch (InterruptedException e) {
                    Logger.printStackTrace(e);
                }
            }
        }

        public void shutdown() {
            running = false;
        }

        private void refreshPublicJobs() {
            for (JobListItem publicJob : getPublicSiteJobs()) {
                URI jobs1Uri = null;
                try {
                    // A malformed uri leaves jobs1Uri null, and the poller is still started with
                    // that null.
                    jobs1Uri = new URI(publicJob.uri);
                } catch (URISyntaxException ex) {
                }
                Runnable poller = new JobStatusPoller(app, publicJob.jobId, jobs1Uri, this);
                // A new thread is started for each job on every pass, so a slow poll can overlap
                // the next pass.
                new Thread(poller).start();
            }
        }

        @Override
        public void onStatusUpdate(final DownloadRequest.ParsedResult r) {
            // Matches on both jobId and remoteId, ignoring case, and runs on the poller's thread.
            // finished maps to status 1 and anything else to 0; progress is copied unchanged.
            if (r != null) {
                JobListItem jobStatus = ListUtils.findFirst(getPublicSiteJobs(), new ListUtils.Predicate<JobListItem>() {
                    @Override
                    public boolean test(JobListItem item) {
                        return (item.jobId.equalsIgnoreCase(r.jobId) && item.remoteId.equalsIgnoreCase(r.remoteId));
                    }
                });
                if (jobStatus != null) {
                    jobStatus.progress = r.progress;
                    jobStatus.status = (r.finished ? 1 : 0);
                    notifyHistoryUpdated();
                }
            }
        }
    }

    /**
     * For cloud users, requests job history through JobManager2 every cloudPollIntervalMs and
     * merges the reply in onCallback; cached results go to onPrintedJobs, which does nothing.
     */
    private class CloudHistorySync extends Thread implements TaskCallbacks {
        private volatile boolean running = true;

        public CloudHistorySync() {
        }

        @Override
        public void onCachedResult(Object data) {
            onPrintedJobs((List<PrintedJob>) data);
        }


        @SuppressWarnings("unchecked")
        @Override
        public void onCallback(Object data) {
            mergeCloudJobs((List<PrintedJob>) data);
        }

        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskFinish() {
        }

        public void shutdown() {
            running = false;
        }

        @Override
        public void run() {
            // The sleep comes before the first request, so history arrives no sooner than one
            // interval after start2.
            while (running == true) {
                try {
                    Thread.sleep(cloudPollIntervalMs);
                    if (app.getUserInfo().isCloudUser()) {
                        requestPrintedJobs();
                    }
                } catch (InterruptedException e) {
                    Logger.printStackTrace(e);
                }
            }
        }

        private void requestPrintedJobs() {
            JobManager2 jobRequest = new JobManager2(app.getRestService(), null);
            jobRequest.getJobHistory(this);
        }

        public void onPrintedJobs(List<PrintedJob> printedJobs) {
        }

        @Override
        public void onCallFailed(CallFailure failure) {
        }

        /**
         * Keeps the first ten cloud jobs, shortening the passed list in place, and converts them
         * to items. Matching existing Device Job items pass on their hidden flag and details, and
         * matched items are no longer pending. Every existing Device Job item is then removed,
         * even one missing from the new history, before the new items are appended. A null list
         * changes nothing and sends no notification.
         */
        public void mergeCloudJobs(List<PrintedJob> cloudJobs) {
            List<JobListItem> items = new ArrayList<JobListItem>();
            if (cloudJobs != null) {
                while (cloudJobs.size() > maxJobs) {
                    cloudJobs.remove(cloudJobs.size() - 1);
                }
                for (PrintedJob cloudJob : cloudJobs) {
                    items.add(new JobListItem(cloudJob));
                }
                final List<JobListItem> existingCloudJobs = getDeviceJobs();
                for (final JobListItem existingJob : existingCloudJobs) {
                    JobListItem item = ListUtils.findFirst(items, new ListUtils.Predicate<JobListItem>() {
                        @Override
                        public boolean test(JobListItem item) {
                            return (item.jobId.equalsIgnoreCase(existingJob.jobId));
                        }
                    });
                    if (item != null) {
                        item.pending = false;
                        item.hidden = existingJob.hidden;
                        item.applyDetails(existingJob.getDetails());
                    }
                }
                jobs.removeAll(existingCloudJobs);
                jobs.addAll(items);
                // Sorts by date, newest first; for example, items at times 30, 10 and 20 end up as
                // 30, 20, 10, so the trim that follows drops the oldest.
                Collections.sort(jobs, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByDate((JobListItem) o1, (JobListItem) o2);
                    }

                    public int compareByDate(JobListItem p1, JobListItem p2) {
                        return p2.date.compareTo(p1.date);
                    }
                });
                trimJobs();
                notifyHistoryUpdated();
            }
        }
    }

    /**
     * onJobHistoryUpdated receives the visible list after each change; updateLocalDB receives each
     * named device event except status 1114, with the status as a decimal string.
     */
    public interface JobHistoryListener {
        void onJobHistoryUpdated(ArrayList<JobListItem> jobList);

        void updateLocalDB(XeroxPrintJobInfo info, String status);
    }

}
