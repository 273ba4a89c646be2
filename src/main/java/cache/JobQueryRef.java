package cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.models.jobs.Job;

/**
 * Links a cached job row to the query that returned it. The delete triggers in CacheDbHelper
 * remove the link when either side is deleted.
 */
@DatabaseTable
public class JobQueryRef {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "query_id", foreign = true)
    private Query query;
    @DatabaseField(columnName = "job_id", foreign = true)
    private Job job;

    //required for orm
    JobQueryRef() { }

    public JobQueryRef(Query query, Job job) {
        this.query = query;
        this.job = job;
    }
}
