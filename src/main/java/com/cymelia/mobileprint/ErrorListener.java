/*
 * Task callback that receives a status code and a message through onError.
 */
package com.cymelia.mobileprint;

public interface ErrorListener extends TaskListener {
    public void onError(int status, String message);
}
