package com.cymelia.mobileprint;

import java.util.List;

/**
 * Listener that receives the PrintHistoryEntry list retrieved by a task.
 */
public interface ListListener extends TaskListener {
    void onListRetrieved(List<PrintHistoryEntry> ListItems);
}
