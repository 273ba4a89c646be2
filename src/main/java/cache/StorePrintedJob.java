/*
 * Builds a PrintedJob from print info, a user id and a status, and saves it through CacheDbHelper,
 * returning what the helper returns.
 */
package cache;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

public class StorePrintedJob extends Cacheable {
    protected static final String TAG = FPReflect.getSimpleName(StorePrintedJob.class);

    public StorePrintedJob() {
        super();
    }

    protected PrintedJob storePrintedJob(XeroxPrintJobInfo xproPrintInfo, String userId, String jobStatus) {
        // Save the PrintedJob in the database
        PrintedJob printedJob = new PrintedJob(xproPrintInfo, userId, jobStatus);
        // The helper's result is returned as is, without a refresh.
        return CacheDbHelper.storePrintedJob(getDbHelper(), printedJob);
    }
}
