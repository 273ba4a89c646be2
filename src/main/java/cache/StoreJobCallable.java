/*
 * Single-job task: call saves the Query, then stores one job with its parts and links it to that
 * Query.
 */
package cache;

import com.cymelia.mobileprint.PrintJob;
import com.cymelia.mobileprint.models.jobs.Job;

import java.util.concurrent.Callable;

public class StoreJobCallable extends StoreJob implements Callable<Job>{
    private PrintJob xprjob;
    private Query query;

    public StoreJobCallable(PrintJob job, Query query) {
        this.xprjob = job;
        this.query = query;
    }

    @Override
    public Job call() throws Exception {
        // Storing the Query first lets the job reference point at a saved row.
        storeQuery(query);
        return storeJob(xprjob, query);
    }

}
