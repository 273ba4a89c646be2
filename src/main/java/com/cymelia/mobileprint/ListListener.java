package com.cymelia.mobileprint;

import java.util.List;

/**
 * Listener that receives the ListEntry list retrieved by a task.
 */
public interface ListListener extends TaskListener {
    void onListRetrieved(List<ListEntry> ListItems);
}
