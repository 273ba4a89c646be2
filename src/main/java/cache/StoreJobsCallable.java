/*
 * Stores a batch of print jobs as cached Job rows under one Query. call saves the Query, then runs
 * each PrintJob through the inherited storeJob, which also writes its parts and a job-to-query
 * reference, collecting results in input order.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.PrintJob;
import com.cymelia.mobileprint.models.jobs.Job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable job to take the print jobs given and store them into the database.
 */
public class StoreJobsCallable extends StoreJob implements Callable<List<Job>> {
    private static final String TAG = FPReflect.getSimpleName(StoreJobsCallable.class);

    private List<PrintJob> xprjobs;
    private Query query;

    public StoreJobsCallable(CacheDbHelper dbh, List<PrintJob> xprjobs, Query query) {
        this.xprjobs = xprjobs;
        this.query = query;
    }

    @Override
    public List<Job> call() throws Exception {
        // Stays null if storeQuery throws before the list is created.
        List<Job> jobList = null;

        try {
            storeQuery(query);
            jobList = new ArrayList<Job>();
            Iterator<PrintJob> iterator = xprjobs.iterator();
            while (iterator.hasNext()) {
                PrintJob xprjob = iterator.next();
                Job job = storeJob(xprjob, query);
                // storeJob returns null for a null input, so the list can hold null entries.
                jobList.add(job);
            }
        } catch (Throwable t) {
            // Any Throwable is logged, not rethrown, so a failure partway returns the partly
            // filled list.
            Logger.e(TAG, "call(): ", t);
        }

        return jobList;
    }

}
