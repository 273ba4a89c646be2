/*
 * Base task callbacks for start and failure, each identified by the TaskType.
 */
package com.cymelia.mobileprint;

public interface TaskListener {
    public void onTaskStart(TaskType task);

    public void onTaskFailed(TaskType task, ServiceError error);
}
