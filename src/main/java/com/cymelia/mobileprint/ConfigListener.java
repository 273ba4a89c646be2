/*
 * Task callback that receives a PrintPreferences result through onConfigReady.
 */
package com.cymelia.mobileprint;

public interface ConfigListener extends TaskListener {
    public void onConfigReady(PrintPreferences result);
}
