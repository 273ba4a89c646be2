/*
 * Single no-argument notification that some operation has finished.
 */
package com.cymelia.mobileprint;

public interface DoneCallback {
    public void onFinished();
}
