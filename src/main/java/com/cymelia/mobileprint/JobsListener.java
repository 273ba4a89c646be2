/*
 * Task callback that receives a list of PrintJob through onJobsRetrieved.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface JobsListener extends TaskListener {
    public void onJobsRetrieved(List<PrintJob> jobs);
}
