package cache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.cymelia.mobileprint.models.jobs.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable task to go from the database to the Job objects.
 * This query follows a two step process:
 * 1. Query for the appropriate QueryRefs given the passed-in Query. Only pull the job column.
 * 2. Query in Jobs where ID is in 1.
 */
public class ReadJobsCallable implements Callable<ArrayList<Job>> {
    private final CacheDbHelper dbHelper;
    private final String key;
    public ReadJobsCallable(CacheDbHelper dbHelper, String key){
        this.dbHelper = dbHelper;
        this.key = key;
    }

    /**
     * Call method to start at call on executors
     * @return An ArrayList<Job> that is populated from the db, newest submission first.
     * @throws Exception on database errors
     */
    @Override
    public ArrayList<Job> call() throws Exception {
        // Stays empty, never null, when no query exists for the key.
        ArrayList<Job> jobs = new ArrayList<>();
        // Only the latest query for the key is read; jobs linked only to older queries for it are
        // left out.
        Query query = CacheDbHelper.getLastestQuery(dbHelper, key);

        if (query != null) {
            QueryBuilder<JobQueryRef, Integer> jobRefBuilder = dbHelper.getJobQueryDao().queryBuilder();
            // Only job ids are selected so this query can serve as the IN subquery on the id
            // column.
            jobRefBuilder.selectColumns("job_id");
            SelectArg userArg = new SelectArg();
            jobRefBuilder.where().eq("query_id", userArg);

            Dao<Job, Integer> jobDao = dbHelper.getJobDao();
            QueryBuilder<Job, Integer> jobBuilder = jobDao.queryBuilder();
            jobBuilder.where().in("id", jobRefBuilder);
            PreparedQuery<Job> preparedJobQuery = jobBuilder.prepare();

            // Bound after prepare; ORMLite reads the argument's value when the statement runs.
            userArg.setValue(query);
            List<Job> foundJobs = jobDao.query(preparedJobQuery);
            // Sorted in memory, so the order does not depend on how the database returns rows.
            Collections.sort(foundJobs, jobNameComparator);
            jobs.addAll(foundJobs);
        }

        return jobs;
    }

    private static final Comparator<Job> jobNameComparator = new Comparator<Job>(){
        @Override
        public int compare(Job looper, Job other){
            return compareBySubmissionDateDesc(looper, other);
        }

        public int compareBySubmissionDateDesc(Job looper, Job other) {
            // Negating the natural order puts the newest submission first. Every job needs a
            // non-null submission date or the sort throws.
            return looper.getSubmissionDate().compareTo(other.getSubmissionDate())*-1;
        }
    };
}
