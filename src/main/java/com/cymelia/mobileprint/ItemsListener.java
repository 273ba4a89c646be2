/*
 * Task callback that receives a list of DeviceDetails through onItemsRetrieved.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface ItemsListener extends TaskListener {
    public void onItemsRetrieved(List<DeviceDetails> details);
}
