/*
 * Result callback that receives the loaded list of history rows.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface JobHistoryCallback extends ResultCallback {
	void onJobHistoryRetrieved(List<JobItem> jobs);
}
