package com.cymelia.mobileprint;

/**
 * Receives the delete and print buttons of a document row (a job, or one of its parts).
 */
public interface JobActionListener {
    void onDeleteRequested(boolean isJob, int groupPosition, int childPosition);

    void onPrintRequested(boolean isJob, int groupPosition, int childPosition);
}
