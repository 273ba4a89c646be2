/*
 * Loads cached printed jobs as a Callable, either filtered by status or all of them. The jobStatus
 * given to the constructor picks the branch. An empty list is returned if the query fails.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cymelia.mobileprint.models.jobs.PrintedJob;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class LoadPrintedJobsCallable implements Callable<ArrayList<PrintedJob>> {
    private static final String TAG = FPReflect.getSimpleName(LoadPrintedJobsCallable.class);



    private CacheDbHelper dbHelper;
    private PrintedJob.JobStatus jobStatus;


    public LoadPrintedJobsCallable (CacheDbHelper dbHelper, PrintedJob.JobStatus jobStatus){
        this.dbHelper = dbHelper;
        this.jobStatus = jobStatus;
    }


    @Override
    public ArrayList<PrintedJob> call() throws Exception {
        return loadPrintedJobsFromCache();
    }
    private ArrayList<PrintedJob> loadPrintedJobsFromCache(){
        ArrayList<PrintedJob> list = new ArrayList<>();
        try {

            Dao<PrintedJob, Integer> printedJobDao = dbHelper.getPrintedJobDao();
            List<PrintedJob> cachedPrintedJobs;
            // NotCompleted selects rows whose status column is not the string 1111, left in
            // database order. Any other status, including null, returns every row sorted newest
            // submission first.
            if(jobStatus == PrintedJob.JobStatus.NotCompleted) {
                QueryBuilder<PrintedJob, Integer> jobBuilder = printedJobDao.queryBuilder();
                jobBuilder.where().ne("status", String.valueOf(1111));
                // prepare our sql statement
                PreparedQuery<PrintedJob> preparedQuery = jobBuilder.prepare();
                cachedPrintedJobs = printedJobDao.query(preparedQuery);
            }else{
                cachedPrintedJobs = printedJobDao.queryForAll();
                Collections.sort(cachedPrintedJobs,mJobSubmitonComparator);
            }

            list.addAll(cachedPrintedJobs);
        } catch (SQLException e) {
            Logger.e(TAG, "Exception - ", e);
        }
        return list;
    }
    /**
     * Compares the arguments in reverse order, so a later submission date sorts ahead of an
     * earlier one.
     */
    private Comparator<PrintedJob> mJobSubmitonComparator = new Comparator<PrintedJob>() {
        @Override
        public int compare(PrintedJob job, PrintedJob t1) {
           return t1.getSubmissionDate().compareTo(job.getSubmissionDate());
        }
    };
}
