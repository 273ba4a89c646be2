/*
 * Callback carrying one integer progress value, given as a percentage.
 */
package com.cymelia.mobileprint;

public interface IntCallback {
    public void onProgress(int percentage);
}
