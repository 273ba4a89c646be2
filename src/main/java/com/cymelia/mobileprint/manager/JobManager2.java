/*
 * Runs the app's print-job operations against the REST client (listing, fetching, deleting,
 * uploading, printing, downloading parts, history and acknowledgement) and mirrors job data into
 * the local ORMLite cache. Each public method wraps the caller's listener in an adapter that
 * forwards start and failure only for its own TaskType, then starts a network task on AsyncTask's
 * thread pool. Job lists are cached under the shared queryKey field: fetchAllJobs and
 * getJobHistory set it and loadCachedJobs reads it, so a cached read uses whichever key was set
 * last. The three static lookups log how long each query took.
 */
package com.cymelia.mobileprint.manager;

import android.os.AsyncTask;

import cache.CacheDbHelper;
import cache.Query;
import cache.QueryKey;
import cache.ReadJobsCallable;
import cache.StoreJobCallable;
import cache.StoreJobsCallable;
import cache.StoreToCacheTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FileCreator;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cymelia.mobileprint.AcknowledgeListener;
import com.cymelia.mobileprint.AcknowledgeTask;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.CompletionListener;
import com.cymelia.mobileprint.DeleteJobPartTask;
import com.cymelia.mobileprint.DeleteJobTask;
import com.cymelia.mobileprint.DoneListener;
import com.cymelia.mobileprint.DownloadJobPartTask;
import com.cymelia.mobileprint.PrintHistoryEntry;
import com.cymelia.mobileprint.JobPartDownloadListener;
import com.cymelia.mobileprint.JobPartSessionListener;
import com.cymelia.mobileprint.JobsListener;
import com.cymelia.mobileprint.ListListener;
import com.cymelia.mobileprint.PageRange2;
import com.cymelia.mobileprint.PrintJob;
import com.cymelia.mobileprint.PrintJobListener;
import com.cymelia.mobileprint.PrintJobOptions;
import com.cymelia.mobileprint.PrintJobTask;
import com.cymelia.mobileprint.ProgressListener;
import com.cymelia.mobileprint.RetrieveAllJobsTask;
import com.cymelia.mobileprint.RetrieveJobHistoryTask;
import com.cymelia.mobileprint.RetrieveJobTask;
import com.cymelia.mobileprint.StreamListener;
import com.cymelia.mobileprint.StringListener;
import com.cymelia.mobileprint.TaskCallbacks;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.TaskListener3;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.UploadCallback;
import com.cymelia.mobileprint.UploadFileTask;
import com.cymelia.mobileprint.UploadMultipleFilesTask;
import com.cymelia.mobileprint.UploadProgressListener;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;
import com.cymelia.mobileprint.models.jobs.PrintedJob;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xerox.cloudprint.RestService;

public class JobManager2 extends RestServiceManager {

    private static final String TAG = FPReflect.getSimpleName(JobManager2.class);

    public JobManager2(RestService client, CacheDbHelper cacheDbHelper) {
        super(client, cacheDbHelper);
    }

    /**
     * Sets queryKey to GET_ALL_JOBS before starting, so the cache read and write in the listener
     * below use the all-jobs key. When the network task reports its start, the caller gets
     * onTaskStart and then any cached jobs through onCachedResult, so cached data can show before
     * the server answers.
     */
    public void fetchAllJobs(final TaskCallbacks<List<Job>> callback) {
        queryKey = QueryKey.GET_ALL_JOBS;
        JobsListener retrieveJobsCallback = new JobsListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.RetrieveAllJobs) {
                    callback.onTaskStart();
                    loadCachedJobs(callback);
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.RetrieveAllJobs) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onJobsRetrieved(List<PrintJob> jobs) {
                // Fresh jobs reach the caller only through StoreToCacheTask, which is given the
                // callback. If the cache is closed at this point, this listener passes nothing on.
                // The Query records the key name and the current time in milliseconds.
                if (cacheDbHelper.isOpen()) {
                    StoreJobsCallable callable = new StoreJobsCallable(cacheDbHelper, jobs, new Query(queryKey.name(),
                            System.currentTimeMillis()));
                    StoreToCacheTask<List<Job>> task = new StoreToCacheTask<List<Job>>(callable, callback);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheDbHelper.getConnectionSource());
                }
            }
        };
        RetrieveAllJobsTask task = new RetrieveAllJobsTask(client, retrieveJobsCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the cached jobs for the current queryKey in one transaction, defaulting the key to
     * GET_ALL_JOBS when none has been set. The callback is invoked only when the read succeeds
     * with at least one job. A null or closed cache, an empty result or any exception leaves it
     * uncalled.
     */
    public void loadCachedJobs(final TaskCallbacks<List<Job>> callback) {
        if (queryKey == null) {
            queryKey = QueryKey.GET_ALL_JOBS;
        }
        if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                List<Job> jobs;
                jobs = TransactionManager.callInTransaction(cacheDbHelper.getConnectionSource(),
                        new ReadJobsCallable(cacheDbHelper, queryKey.name()));
                if (!jobs.isEmpty()) {
                    callback.onCachedResult(jobs);
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Hands the listener straight to RetrieveJobTask; no adapter or cache step is involved.
     */
    public void retrieveJob(String id, JobPartSessionListener callback) {
        RetrieveJobTask task = new RetrieveJobTask(client, id, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adapts the three-method TaskListener3 to a DoneListener: start and failure pass on only for
     * DeleteJobPart, and onDone becomes onSuccess. Unlike deleteJob, the cache is not touched
     * here.
     */
    public void deleteJobPart(final String jobId, final String partId, final TaskListener3 callback) {
        DoneListener cb = new DoneListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.DeleteJobPart) {
                    callback.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.DeleteJobPart) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onDone() {
                callback.onSuccess();
            }
        };
        DeleteJobPartTask task = new DeleteJobPartTask(client, jobId, partId, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes the job's cached row as soon as the delete task reports its start, before the server
     * replies. A later failure therefore reaches the caller with the cached entry already gone.
     */
    public void deleteJob(final String jobId, final TaskListener3 callback) {
        DoneListener cb = new DoneListener() {
            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.DeleteJob) {
                    callback.onTaskStart();
                    removeCachedJob2(jobId);
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.DeleteJob) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onDone() {
                callback.onSuccess();
            }
        };
        DeleteJobTask task = new DeleteJobTask(client, jobId, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Submits an already uploaded job part to the printer's device id. The options are built by
     * createPrintRequest with the given part ids, and a successful submission hands the returned
     * location string to onPrintJobSubmitted.
     */
    public void printJob(String jobPartId, List<String> partIds, DisplayableDevice printer, int duplexType,
                         List<PageRange2> page_ranges, boolean isStaplingSupported, boolean isSecurePrint, int numberOfCopies,
                         String mediaSize, String securePin, final PrintJobListener connlistener) {

        PrintJobOptions requestOptions = createPrintRequest(printer, isStaplingSupported, isSecurePrint, numberOfCopies, duplexType,
                page_ranges, mediaSize, securePin, partIds);

        StringListener callback = new StringListener() {
            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.PrintJob) {
                    connlistener.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.PrintJob) {
                    connlistener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onStringResult(String location) {
                connlistener.onPrintJobSubmitted(location);
            }
        };

        PrintJobTask task = new PrintJobTask(client, jobPartId, printer.getDeviceId(), requestOptions, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Page ranges are copied by convertPrintOptions, so a null list becomes an empty one. When the
     * printer's accounting mode is not zero, the printer is cast to Device to read its accounting
     * UI parameters, so any printer with a nonzero mode must be a Device.
     */
    private PrintJobOptions createPrintRequest(DisplayableDevice printer, boolean isStaplingSupported,
                                               boolean isSecurePrint, int numberOfCopies, int duplexType, List<PageRange2> page_ranges, String mediaSize,
                                               String securePin, List<String> partIds) {
        PrintJobOptions requestOptions = new PrintJobOptions(null, duplexType, isStaplingSupported,
                numberOfCopies, convertPrintOptions(page_ranges), mediaSize, securePin, partIds);
        if (printer.getAccountingMode() != 0) {
            requestOptions.setUiParams(((Device) printer).getAccountingUI().toParamContainer());
        }
        return requestOptions;
    }

    /**
     * Turns byte counts into a fraction for the upload callback: a value of 512 against a maxValue
     * of 2048 gives 0.25. The cast to double keeps the division from truncating to zero, as
     * integer division of the two longs would.
     */
    private ProgressListener createProgressCallback(final DisplayableDevice.DeviceType deviceType, final UploadCallback callback,
                                                    final AppServices.ProgressInfo progressInfo) {
        ProgressListener progressCallback = new ProgressListener() {
            @Override
            public void onProgress(PrintJob job, Long value, Long maxValue) {
                double progress = value / (double) maxValue;
                callback.onUploadProgress(job.getId(), job.getOwner(), job.getCreatedAt(), progress, deviceType, progressInfo);
            }
        };
        return progressCallback;
    }

    /**
     * Builds an upload task for several files and a separate print task, then attaches the print
     * task with setTask instead of running it, so only the upload task is executed here. The print
     * task is created with a null job-part id and null part ids.
     */
    public void printMultipleFiles(List<File> files, String fileName, DisplayableDevice printer, int duplexType,
                                   List<PageRange2> page_ranges, boolean isStaplingSupported, boolean isSecurePrint, int numberOfCopies,
                                   String mediaSize, String securePin, final DisplayableDevice.DeviceType deviceType, final UploadCallback uploadCallback,
                                   final PrintJobListener callback, final AppServices.ProgressInfo progressInfo) {
        ProgressListener progressCallback = createProgressCallback(deviceType, uploadCallback, progressInfo);
        UploadProgressListener uploadCallback2 = createUploadCallback(deviceType, uploadCallback,
                TaskType.UploadMultipleFiles, progressInfo);
        UploadMultipleFilesTask task = new UploadMultipleFilesTask(client, files, fileName, progressCallback,
                uploadCallback2);
        PrintJobTask printJobForFilesTask = createPrintTask(printer, duplexType, page_ranges, isStaplingSupported,
                isSecurePrint, numberOfCopies, mediaSize, securePin, callback);
        task.setTask(printJobForFilesTask);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a print task without starting it. A null callback leaves the task with a null
     * listener, so no print events are forwarded. Otherwise start and failure pass on only for
     * TaskType.PrintJob.
     */
    private PrintJobTask createPrintTask(DisplayableDevice printer, int duplexType, List<PageRange2> page_ranges,
                                                   boolean isStaplingSupported, boolean isSecurePrint, int numberOfCopies, String mediaSize, String securePin,
                                                   final PrintJobListener callback) {
        PrintJobOptions requestOptions = createPrintRequest(printer, isStaplingSupported, isSecurePrint,
                numberOfCopies, duplexType, page_ranges, mediaSize, securePin, null);
        StringListener printJobCallback = null;
        if (callback != null) {
            printJobCallback = new StringListener() {

                @Override
                public void onTaskStart(TaskType taskType) {
                    if (taskType == TaskType.PrintJob) {
                        callback.onTaskStart();
                    }
                }

                @Override
                public void onTaskFailed(TaskType taskType, ServiceError error) {
                    if (taskType == TaskType.PrintJob) {
                        callback.onCallFailed(new CallFailure(error));
                    }
                }

                @Override
                public void onStringResult(String location) {
                    callback.onPrintJobSubmitted(location);
                }
            };
        }

        PrintJobTask task = new PrintJobTask(client, null, printer.getDeviceId(), requestOptions,
                printJobCallback);
        return task;
    }

    /**
     * Forwards start and failure only when they carry the TaskType given here, which lets the same
     * adapter serve different upload tasks. Each onJobUpdated stores the job in the cache through
     * convertToJob before reporting it. The Job passed on is null when the cache is missing or
     * closed, or when the store fails.
     */
    private UploadProgressListener createUploadCallback(final DisplayableDevice.DeviceType deviceType, final UploadCallback callback,
                                                        final TaskType taskType, final AppServices.ProgressInfo progressInfo) {
        UploadProgressListener uploadCallback = new UploadProgressListener() {
            @Override
            public void onTaskStart(TaskType type) {
                if (type == taskType) {
                    callback.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType type, ServiceError error) {
                if (type == taskType) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onJobStarted(String id, String jobOwner, Date createdDate) {
                callback.onJobStarted(id, jobOwner, createdDate, deviceType, progressInfo);
            }

            @Override
            public void onJobUpdated(PrintJob job) {
                Job xJob = convertToJob(job, null);
                callback.onJobUpdated(xJob, deviceType, progressInfo);
            }
            @Override
            public void onJobFinished(String id, String jobOwner, Date createdDate) {
                callback.onJobFinished(id, jobOwner, createdDate, progressInfo);
            }
        };
        return uploadCallback;
    }

    /**
     * Uploads one file with listeners built inline; they behave like createUploadCallback with
     * TaskType.UploadFile and like createProgressCallback. Unlike printMultipleFiles, no print
     * task is attached.
     */
    public void uploadFile(PathWrapper file, String fileName, final DisplayableDevice.DeviceType deviceType,
                           final UploadCallback callback, final AppServices.ProgressInfo progressInfo) {
        UploadProgressListener uploadCallback = new UploadProgressListener() {
            @Override
            public void onTaskStart(TaskType type) {
                if (type == TaskType.UploadFile) {
                    callback.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType type, ServiceError error) {
                if (type == TaskType.UploadFile) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onJobUpdated(PrintJob job) {
                Job xJob = convertToJob(job, null);
                callback.onJobUpdated(xJob, deviceType, progressInfo);
            }

            @Override
            public void onJobStarted(String id, String jobOwner, Date createdDate) {
                callback.onJobStarted(id, jobOwner, createdDate, deviceType, progressInfo);
            }

            @Override
            public void onJobFinished(String id, String jobOwner, Date createdDate) {
                callback.onJobFinished(id, jobOwner, createdDate, progressInfo);
            }
        };

        ProgressListener progressCallback = new ProgressListener() {
            @Override
            public void onProgress(PrintJob job, Long value, Long maxValue) {
                double progress = value / (double) maxValue;
                callback.onUploadProgress(job.getId(), job.getOwner(), job.getCreatedAt(), progress, deviceType, progressInfo);
            }
        };
        UploadFileTask task = new UploadFileTask(client, file, fileName, progressCallback, uploadCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes a null Query to saveJob and returns whatever Job it stores, or null.
     */
    private Job convertToJob(PrintJob job, Query queryResult) {
        return saveJob(job, queryResult, cacheDbHelper);
    }

    /**
     * Saves the server job in one transaction on the given cache and returns the stored Job. It
     * returns null when the helper is null or closed, or when the transaction throws; the error is
     * logged with the query, not rethrown.
     */
    public static Job saveJob(PrintJob job, Query queryResult, CacheDbHelper cacheDbHelper) {
        Job xJob = null;
        if (cacheDbHelper != null) {
            try {
                if (cacheDbHelper.isOpen()) {
                    xJob = TransactionManager.callInTransaction(cacheDbHelper.getConnectionSource(), new StoreJobCallable(
                            job, queryResult));
                }
            } catch (Exception e) {
                Logger.e(TAG, "loadXprJob() query=" + queryResult, e);
            }
        }

        return xJob;
    }

    /**
     * Looks up a cached job by its integer primary key. A SQLException is logged and yields null,
     * as does a missing row. The finally block logs the elapsed milliseconds on every path.
     */
    public static Job getJobById(CacheDbHelper db, int jobId) {
        long startTime = System.currentTimeMillis();
        Job foundJob = null;
        try {
            Dao<Job, Integer> fetch_job_dao;
            fetch_job_dao = db.getJobDao();
            foundJob = fetch_job_dao.queryForId(jobId);
        } catch (SQLException e) {
            Logger.e(TAG, "ERROR - GetJobById(): ", e);
        }
        finally {
            long endTime = System.currentTimeMillis();
            long duration = endTime-startTime;
            Logger.i("ormlite", " Extracted  jobId="+jobId+" in "+duration);
        }
        return foundJob;
    }

    /**
     * Finds the first cached part whose id column equals jobPartId and returns its file name. It
     * returns null when no part matches or the query fails.
     */
    public static String getJobPartFileName(CacheDbHelper db, String jobPartId) {
        long startTime = System.currentTimeMillis();
        JobPart foundPart = null;
        try {
            Dao<JobPart, String> fetch_part_dao;
            fetch_part_dao = db.getJobPartDao();
            QueryBuilder<JobPart, String> qb = fetch_part_dao.queryBuilder();
            qb.where().eq("id", jobPartId);
            PreparedQuery<JobPart> pq = qb.prepare();
            foundPart = fetch_part_dao.queryForFirst(pq);
        } catch (SQLException e) {
            Logger.e(TAG, "ERROR - GetJobById(): ", e);
        }
        finally {
            long endTime = System.currentTimeMillis();
            long duration = endTime-startTime;
            Logger.i("ormlite", " Extracted  jobId="+jobPartId+" in "+duration);
        }
        return foundPart != null ? foundPart.getFileName() : null;
    }

    /**
     * Unlike getJobById, this matches the job_id column against a string rather than using the
     * integer primary key. queryForFirst returns the first match or null.
     */
    public static Job getJobByJobId(CacheDbHelper db, String jobId) {
        long startTime = System.currentTimeMillis();
        Job foundJob = null;
        try {
            Dao<Job, Integer> fetch_job_dao;
            fetch_job_dao = db.getJobDao();
            QueryBuilder<Job, Integer> qb = fetch_job_dao.queryBuilder();
            qb.where().eq("job_id", jobId);
            PreparedQuery<Job> pq = qb.prepare();
            foundJob = fetch_job_dao.queryForFirst(pq);
        } catch (SQLException e) {
            Logger.e(TAG, "ERROR - GetJobById(): ", e);
        }
        finally {
            long endTime = System.currentTimeMillis();
            long duration = endTime-startTime;
            Logger.i("ormlite", " Extracted  jobId="+jobId+" in "+duration);
        }
        return foundJob;
    }

    /**
     * Downloads a job part and writes the received stream into the temp directory under fileName.
     * FileSaveTask is started with execute, so it runs on AsyncTask's default serial executor, not
     * on the thread pool the download uses.
     */
    public void downloadJobPart(final String jobId, final String fileName, final JobPartDownloadListener callback) {
        StreamListener retrieveStreamCB = new StreamListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.DownloadJobPart) {
                    callback.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.DownloadJobPart) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onStreamReceived(BufferedInputStream stream) {
                FileSaveTask task = new FileSaveTask(fileName, callback);
                task.execute(stream);
            }
        };
        DownloadJobPartTask task = new DownloadJobPartTask(client, jobId, retrieveStreamCB);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies a downloaded stream to a file in the temp directory off the main thread, then reports
     * the file to the listener from onPostExecute on the main thread. outputFile holds the result
     * and stays null if the stream is null, the name is rejected or the copy fails.
     */
    private class FileSaveTask extends AsyncTask<InputStream, Integer, PathWrapper> {

        String fileName;
        PathWrapper outputFile = null;
        JobPartDownloadListener callback;

        public FileSaveTask(String fileName, JobPartDownloadListener callback) {
            this.fileName = fileName;
            this.callback = callback;
        }

        @Override
        protected PathWrapper doInBackground(InputStream... streams) {
            return writeStreamToFile(streams[0]);
        }

        /**
         * Takes the name as given but refuses any that resolves outside the temp directory. An
         * existing file of the same name is deleted and rewritten. The copy reads up to 1024 bytes
         * at a time until read returns -1, and both streams are closed in the finally block
         * whether or not the copy succeeded.
         */
        private PathWrapper writeStreamToFile(InputStream inStream) {
            if (inStream != null) {
                FileOutputStream outStream = null;
                try {
                    PathWrapper rootTempDir = new PathWrapper(AppServices.getTempDir());
                    rootTempDir.mkdirs();
                    rootTempDir.deleteOnExit();
                    PathWrapper target = new PathWrapper(rootTempDir, fileName);
                    // The check runs before outputFile is set, so a rejected name throws into the
                    // catch block and the method returns null.
                    if (!isInsideDir(rootTempDir, target)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    outputFile = target;
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    outStream = new FileCreator.WrappedFileOutputStream(outputFile);

                    byte[] buffer = new byte[1024];
                    int len = inStream.read(buffer, 0, buffer.length);
                    while (len > -1) {
                        outStream.write(buffer, 0, len);
                        len = inStream.read(buffer, 0, buffer.length);
                    }
                } catch (IOException ex) {
                    // An error during the copy is logged and outputFile is cleared, so a partly
                    // written file is not reported.
                    Logger.printStackTrace(ex);
                    outputFile = null;
                } finally {
                    try {
                        inStream.close();
                        if (outStream != null) {
                            outStream.close();
                        }
                    } catch (IOException innerEx) {

                    }
                }
            }
            return outputFile;
        }

        /**
         * Compares canonical paths, which resolve ".." segments and symbolic links, so a name such
         * as "../other.pdf" falls outside the directory. The separator is appended to the base so
         * that a sibling like "/tmp2/x" does not match a base of "/tmp".
         */
        private boolean isInsideDir(PathWrapper dir, PathWrapper file) throws IOException {
            String base = new File(dir.getAbsolutePath()).getCanonicalPath();
            String target = new File(file.getAbsolutePath()).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        /**
         * outputFile holds the same value doInBackground returned, so null reaches the listener
         * when nothing was written.
         */
        protected void onFileReady(PathWrapper result) {
            callback.onFileRetrieved(outputFile);
        }

        @Override
        protected void onPostExecute(PathWrapper result) {
            onFileReady(result);
        }
    }

    /**
     * Deletes the cached row found by getJobByJobId. Nothing happens if the cache is missing or
     * closed or has no such job, and any error from the DAO or the delete is logged rather than
     * thrown.
     */
    private void removeCachedJob2(String jobId) {
        if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                Job foundJob = getJobByJobId(cacheDbHelper, jobId);
                if (foundJob != null) {
                    cacheDbHelper.getJobDao().delete(foundJob);
                }
            } catch (Throwable throwable) {
                Logger.e(TAG, "ERROR - removeCachedJob(): ", throwable);
            }
        }
    }

    /**
     * Sets queryKey to GET_JOB_HISTORY, which changes the key a later loadCachedJobs reads until
     * fetchAllJobs sets it back. History results are not stored in the cache here. On retrieval,
     * onTaskFinish is called, then the server entries are converted to PrintedJob objects and
     * delivered.
     */
    public void getJobHistory(final TaskCallbacks<List<PrintedJob>> callback) {
        queryKey = QueryKey.GET_JOB_HISTORY;
        ListListener cb = new ListListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.GetJobHistory) {
                    callback.onTaskStart();
                    loadCachedJobHistory(callback);
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.GetJobHistory) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onListRetrieved(List<PrintHistoryEntry> jobs) {
                callback.onTaskFinish();
                callback.onCallback(toPrintedJobs(jobs));
            }
        };

        RetrieveJobHistoryTask task = new RetrieveJobHistoryTask(client, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Wraps each entry in a new PrintedJob in the server's order; an empty list gives an empty
     * result.
     */
    private List<PrintedJob> toPrintedJobs(List<PrintHistoryEntry> jobs) {
        List<PrintedJob> converted = new ArrayList<PrintedJob>();
        for (PrintHistoryEntry job : jobs) {
            converted.add(new PrintedJob(job));
        }
        return converted;
    }

    private void loadCachedJobHistory(TaskCallbacks<List<PrintedJob>> callback) {

    }

    /**
     * Acknowledges a job by id. onComplete maps to onAcknowledged, and start and failure are
     * forwarded only for TaskType.Acknowledged.
     */
    public void acknowledgeJob(String jobID, final AcknowledgeListener callback) {
        CompletionListener cb = new CompletionListener() {

            @Override
            public void onComplete() {
                callback.onAcknowledged();
            }

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.Acknowledged) {
                    callback.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.Acknowledged) {
                    callback.onCallFailed(new CallFailure(error));
                }
            }

        };
        AcknowledgeTask task = new AcknowledgeTask(client, jobID, cb);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies only the from and to pages of each range into new PageRange2 objects, so the request
     * gets its own list; null input gives an empty list.
     */
    private List<PageRange2> convertPrintOptions(List<PageRange2> page_ranges) {
        List<PageRange2> converted = new ArrayList<PageRange2>();
        if (page_ranges != null) {
            for (int i = 0; i < page_ranges.size(); i++) {
                PageRange2 pr = new PageRange2();
                pr.setFromPage(page_ranges.get(i).getFromPage());
                pr.setToPage(page_ranges.get(i).getToPage());
                converted.add(pr);
            }
        }
        return converted;
    }
}
