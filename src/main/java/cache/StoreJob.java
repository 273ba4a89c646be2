package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.PrintItem;
import com.cymelia.mobileprint.PrintJob;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.sql.SQLException;

public class StoreJob extends Cacheable {
    private static final String TAG = FPReflect.getSimpleName(StoreJob.class);

    /**
     * Stores the job, its parts and a link to a query, and returns the refreshed job, or null for
     * a null input.
     */
    protected Job storeJob(PrintJob xproJob, Query query) {
        Job job = null;
        //If we get a null job, bail with null
        if(xproJob == null)return job;

        job = new Job(xproJob);
        CacheDbHelper.storeJob(getDbHelper(), job);

        //If there are any parts
        if(!xproJob.getItems().isEmpty()){
            for(PrintItem item : xproJob.getItems()){
                JobPart part = new JobPart(item);
                part.setJobId(job);
                // Each part points at the job, so the job is stored before its parts.
                CacheDbHelper.storeJobPart(getDbHelper(), part);
            }
        }

        //if no query is passed in, attempt to get the GET_ALL_JOBS query
        if(query == null){
            try {
                // With no query given, the job is linked to the latest GET_ALL_JOBS query; if that
                // lookup fails or finds nothing, no link is stored.
                query = CacheDbHelper.getLastestQuery(getDbHelper(), QueryKey.GET_ALL_JOBS.name());
            } catch (SQLException e){
                Logger.printStackTrace(e);
            }
        }
        //don't store the reference if the query is null
        if (query !=null) {
            JobQueryRef jobRef = new JobQueryRef(query, job);
            CacheDbHelper.storeJobQueryRef(getDbHelper(), jobRef);
        }

        // Reloads the job so the returned object matches the stored row; a failed reload is
        // ignored.
        refresh(job);

        return job;
    }

    private void refresh(Job job){
        try {
            getDbHelper().getJobDao().refresh(job);
        } catch (SQLException e) {
            //ABSORB
        }
    }
}
