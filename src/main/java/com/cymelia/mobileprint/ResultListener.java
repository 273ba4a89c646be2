/*
 * Task callback that receives a PrintSettings result through onResult.
 */
package com.cymelia.mobileprint;

public interface ResultListener extends TaskListener {
    public void onResult(PrintSettings result);
}
