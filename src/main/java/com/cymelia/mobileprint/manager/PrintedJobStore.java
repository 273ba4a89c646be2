/*
 * Keeps a cache of submitted print jobs in the ORMLite database behind CacheDbHelper. Storing and
 * loading delegate to cache callables run inside TransactionManager transactions. Pruning and
 * status updates build DELETE and UPDATE statements on the PrintedJob DAO directly. Instance
 * methods use the helper passed to the constructor and do nothing when it is missing or closed,
 * while updatePrintedJobStatus is static and takes its own helper. SQL failures are logged, not
 * thrown.
 */
package com.cymelia.mobileprint.manager;

import cache.CacheDbHelper;
import cache.LoadPrintedJobsCallable;
import cache.StorePrintedJobCallable;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class PrintedJobStore
{
    private static String TAG = FPReflect.getSimpleName(PrintedJobStore.class);

    private CacheDbHelper dbHelper;

    public PrintedJobStore(CacheDbHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    /**
     * Stores a printed job in the cache.
     * 
     * @param printJob The print job.
     */
    public void storePrintedJob(XeroxPrintJobInfo printJob,
                                String parties,
                                String status)
    {
        if (dbHelper == null || !dbHelper.isOpen())
            return;

        try
        {
            // parties and status are passed through to the callable along with the job, and the
            // transaction rolls back if storing throws.
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), 
                                                 new StorePrintedJobCallable(printJob, parties, status));
        }
        catch (java.sql.SQLException e)
        {
            Logger.e(TAG, "ERROR - storePrintedJob(): ", e);
        }
    }

    /**
     * Load all submitted jobs from the database.
     * 
     * @return All printed jobs in the cache.
     */
    public ArrayList<PrintedJob> loadAllPrintedJobs()
    {
        ArrayList<PrintedJob> result = null;

        if (dbHelper != null && dbHelper.isOpen())
        {
            try
            {
                // JobStatus.Any asks the callable for jobs of every status. Null is returned when
                // the database is unavailable or loading fails, which is distinct from an empty
                // list.
                result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), 
                                                              new LoadPrintedJobsCallable(dbHelper, PrintedJob.JobStatus.Any));
            }
            catch (Exception e)
            {
                Logger.e(TAG, "ERROR - loadAllSubmittedJobs(): ", e);
            }
        }

        return result;
    }

    /**
     * Removes printed jobs older than one week.
     * 
     * @return The number of rows deleted.
     */
    public int removeJobsOlderThanWeek2()
    {
        int rowCount = 0;
        if (dbHelper != null && dbHelper.isOpen())
        {
            try
            {
                DeleteBuilder<PrintedJob, Integer> db = dbHelper.getPrintedJobDao().deleteBuilder();

                Calendar c = Calendar.getInstance();
                // The cutoff is the current time minus seven days, keeping the time of day. Run at
                // 10:00 on day 15 of a month, it gives 10:00 on day 8, and add() rolls into the
                // previous month when needed.
                c.add(Calendar.DAY_OF_MONTH, -7);
                // le makes the bound inclusive: a job dated exactly at the cutoff is deleted,
                // while one dated a minute later is kept.
                db.where().le("date", c.getTime());

                rowCount = db.delete();
                Logger.d(TAG, "Row count deleted " + rowCount);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "ERROR - removeJobsOlderThanWeek(): ", e);
            }
        }

        // Zero is returned both when nothing matched and when the database was unavailable or the
        // delete failed.
        return rowCount;
    }
    
    /**
     * Updates the printed job with the specified job ID with a new status. 
     * 
     * @param jobId The job ID.
     * @param newStatus The new status.
     */
    public static void updatePrintedJobStatus(CacheDbHelper dbHelper, 
                                              String jobId, 
                                              String newStatus)
    {
        // Null arguments make this a no-op; unlike the instance methods, it does not check
        // dbHelper.isOpen().
        if (dbHelper == null || jobId == null || newStatus == null)
            return;

        try
        {
            
            Dao<PrintedJob, Integer> printedJobDao = dbHelper.getPrintedJobDao();
            UpdateBuilder<PrintedJob, Integer> updateBuilder = printedJobDao.updateBuilder();
            // Every row with this job ID is updated, not just the first, and an unknown ID updates
            // nothing without an error.
            updateBuilder.where().eq("job_id", jobId);
            updateBuilder.updateColumnValue("status", newStatus);
            printedJobDao.update(updateBuilder.prepare());
        }
        catch (SQLException e)
        {
            Logger.printStackTrace(e);
        }
    }
}
