/*
 * Captures a print job's info, user id and status when constructed, then runs StorePrintedJob's
 * storePrintedJob with them inside call, so the store can run on an executor and hand back the
 * PrintedJob.
 */
package cache;

import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.util.concurrent.Callable;

public class StorePrintedJobCallable extends StorePrintedJob implements Callable<PrintedJob> {
    private XeroxPrintJobInfo printInfo;
    private String userId;
    private String status;

    public StorePrintedJobCallable(XeroxPrintJobInfo printInfo, String userId, String status) {
        this.printInfo = printInfo;
        this.userId = userId;
        this.status = status;
    }

    @Override
    public PrintedJob call() throws Exception {
        return storePrintedJob(printInfo, userId, status);
    }
}
