/*
 * Task callback that receives a String result through onStringResult.
 */
package com.cymelia.mobileprint;

public interface StringListener extends TaskListener {
    void onStringResult(String result);
}
