/*
 * Base listener for task state changes and failures, each tagged by a PendingRequest.
 */
package com.cymelia.mobileprint;

public interface TaskListener2 {
    public void onTaskStateChanged(PendingRequest state);
    public void onTaskFailed(PendingRequest state, ServiceError error);
}
