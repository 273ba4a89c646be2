/*
 * Task callback that receives a list of SiteInfo through onJobPartSessionRetrieved.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface JobPartSessionListener extends TaskListener {
    public void onJobPartSessionRetrieved(List<SiteInfo> sessions);
}
