/*
 * Task callback that receives a single ServiceEndpoints value through onItemRetrieved.
 */
package com.cymelia.mobileprint;

public interface ItemListener extends TaskListener {
    public void onItemRetrieved(ServiceEndpoints details);
}
