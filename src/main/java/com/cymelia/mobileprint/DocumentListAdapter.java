package com.cymelia.mobileprint;

import java.util.List;

/**
 * A list of documents or jobs shown by a document screen.
 */
public interface DocumentListAdapter<T> {
    void setItems(List<T> items);

    List<T> getItems();

    void refresh();

    /** Marks the entry of an upload that did not finish. */
    void markUploadFailed(String fileName, String jobId);
}
